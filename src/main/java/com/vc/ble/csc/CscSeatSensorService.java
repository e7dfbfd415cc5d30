/*
 * Computes crank cadence from integer crank revolution counts and 16-bit event times in 1/1024 s.
 * The first measurement only stores the values. Each later one broadcasts a CADENCE_DATA intent
 * with the period in ms and the number of revolutions. CscCrankSensorService extends this class,
 * and both read the crank-rate setting for their transmission rate.
 */
package com.vc.ble.csc;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import somo.common.ApplConfig;
import somo.common.file.LoggableEventListener;

public class CscSeatSensorService extends CSCService {

	private static final String TAG = CscSeatSensorService.class.getSimpleName();

	private int mLastCrankRevolutions = -1;
	private int mLastCrankEventTime = -1;
	/**
	 * Wall-clock time of the previous measurement, refreshed on every measurement after the first.
	 */
	private long mLastEventTime = System.currentTimeMillis();

	@Override
	public void onCrankMeasurementReceived(int crankRevolutions, int lastCrankEventTime) {
		LoggableEventListener.INSTANCE.addEvent(20, getDeviceName() + ";" + lastCrankEventTime + ";" + crankRevolutions);

		// Both last values are -1 only before the first measurement, which just seeds them below.
		if (mLastCrankEventTime != -1 && mLastCrankRevolutions != -1) {
			long currentTime = System.currentTimeMillis();
			long msPassed = currentTime - mLastEventTime;
			mLastEventTime = currentTime; 

			// event time is counted in 1/1024 s and wraps at 16 bits
			int timeDifference;
			if (lastCrankEventTime < mLastCrankEventTime) {
				// Example: last 65000, now 500 gives 65535 + 500 - 65000 = 1035 ticks.
				timeDifference = (0xFFFF + lastCrankEventTime - mLastCrankEventTime);
			} else {
				timeDifference = (lastCrankEventTime - mLastCrankEventTime);
			}

			// the cumulative count wraps at 16 bits too
			final int revolutions = (crankRevolutions - mLastCrankRevolutions) & 0xFFFF;
			Log.d(TAG, "onCrankMeasurementReceived: time=" + timeDifference + ", revols=" + revolutions);

			/* Broadcast refresh the UI with the new values */
			final Intent broadcastIntent = new Intent(CSCSensorListener.CADENCE_DATA);
			// Example: 1024 ticks become 1000 ms, and 512 ticks become 500 ms.
			broadcastIntent.putExtra(CSCSensorListener.EXTRA + "EXTRA_CADENCE_PERIOD", Math.round(timeDifference*1000/1024.0f)); // convert to ms
			broadcastIntent.putExtra(CSCSensorListener.EXTRA + "EXTRA_CADENCE_REVOLUTIONS", (float)revolutions);
			LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
		} else {
			if (ApplConfig.DEBUG) {
				Log.d(TAG, "onCrankMeasurementReceived, first record: time=" + lastCrankEventTime + ", revols=" + crankRevolutions);
			}
		}
		// Saved on every call, including the first, which is how the seeding happens.
		mLastCrankRevolutions = crankRevolutions;
		mLastCrankEventTime = lastCrankEventTime;
	}

	@Override
	public String getDeviceType() {
		return "BLE_SEAT_SENSOR";
	}

	@Override
	public byte getTransmissionRate() {
		// Shares the crank-rate setting with CscCrankSensorService.
		return ApplConfig.getCrankSensorRate();
	}
}
