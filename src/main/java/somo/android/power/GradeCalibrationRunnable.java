/*
 * Finishes a one-sided grade calibration on the handler's thread. It saves the current zero level
 * under the grade-calibration preference key, then passes the zero level through its string form
 * and back into Level. Next it asks the user to lift the bike for the sign calibration and closes
 * the progress dialog.
 */
package somo.android.power;

import ac.core.LifecycleManager;

import android.widget.Toast;

import somo.phone.accelerometer.Level;

import vc.core.R;

class GradeCalibrationRunnable implements Runnable {
	final GradeCalibrationListener listener;
	
	GradeCalibrationRunnable(GradeCalibrationListener o) { listener = o; }

	public void run() {
		Toast.makeText(listener.preferences, R.string.message_power_grade_calibrated, Toast.LENGTH_LONG).show();
		
		LifecycleManager.INSTANCE.getSettingsManager().savePreference(
				listener.preferences.getString(R.string.settings_power_grade_calibration),
				Level.getZeroLevelValue().toString());			// store to preferences
		// Re-reading the string and restoring it applies the same value that was just saved, so
		// the live Level matches the stored preference.
		String ttt = Level.getZeroLevelValue().toString();
		System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~ " + ttt);
		Level.restoreZeroLevelValue(ttt);
		System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~ after " + Level.getZeroLevelValue());
		listener.preferences.showRiseBikeDialog(listener.handler, listener.sensorListener);
		listener.preferences.dismissCalibrationProgress();
		
	}
}
