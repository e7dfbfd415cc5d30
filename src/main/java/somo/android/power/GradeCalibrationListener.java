/*
 * Holds the grade preferences activity, a handler and a sensor listener; on any command it posts a
 * GradeCalibrationRunnable to that handler, so the follow-up runs on the handler's thread.
 */
package somo.android.power;

import android.os.Handler;

import somo.common.SimpleListener;
import somo.common.data.sensor.SensorListener;

class GradeCalibrationListener implements SimpleListener {
	final GradePreferences preferences;
	final Handler handler;
	final SensorListener sensorListener;
	
	GradeCalibrationListener(GradePreferences preferences, Handler handler, SensorListener sensorListener) {
		this.preferences = preferences;
		this.handler = handler;
		this.sensorListener = sensorListener;
	}
	public void onCommand(int cmd) {
		// The command code is ignored, and every call posts a new runnable.
		handler.post(new GradeCalibrationRunnable(this));
	}
}
