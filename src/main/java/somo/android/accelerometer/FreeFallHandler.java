/*
 * Passes free-fall start and end notifications to the sound handler as true and false, and in
 * debug builds logs each event's timestamp as a time of day.
 */
package somo.android.accelerometer;

import ac.core.SettingsManager;

import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import somo.android.sound.SoundEventHandler;
import somo.phone.accelerometer.FreeFallListener;

public class FreeFallHandler implements FreeFallListener {

	private static final String TAG = "FreeFallHandler";

	/**
	 * format(long) treats the timestamp as epoch milliseconds and prints hours, minutes, seconds
	 * and milliseconds.
	 */
	DateFormat df = new SimpleDateFormat("HH:mm:ss.SSS");
	
	private SoundEventHandler soundHandler;
	
	public FreeFallHandler(SoundEventHandler soundHandler) {
		this.soundHandler = soundHandler;
	}	
	
	@Override
	public void onFreeFallFinished(long timestamp) {
		if (SettingsManager.DEBUG) {
			Log.d(TAG, "<<<<<" + df.format(timestamp));
		}
		soundHandler.onFreeFallEvent(false);
	}

	@Override
	public void onFreeFallStarted(long timestamp) {
		if (SettingsManager.DEBUG) {
			Log.d(TAG, ">>>>>" + df.format(timestamp));
		}
		
		soundHandler.onFreeFallEvent(true);
	}
}
