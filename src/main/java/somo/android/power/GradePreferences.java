/*
 * Preference screen for calibrating the road-grade sensor level and sign. Clicking the calibration
 * preference starts a two-position calibration. The user starts it in one position and
 * AccelerometerReader records a zero level in directLevel. The user then turns to the opposite
 * position and a second zero level is recorded. The two levels are averaged, applied to Level and
 * saved. The grade sign is flipped if the grade read on the second Start is positive. Reader
 * callbacks are posted to mHandler before they touch dialogs. The progress field and directLevel
 * carry state between the steps, so the direct step must complete before the opposite one.
 */
package somo.android.power;

import ac.core.LifecycleManager;
import ac.core.SettingsManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import somo.android.sensor.BluetoothSensor;
import somo.common.ApplConfig;
import somo.common.SimpleListener;
import somo.common.data.sensor.SensorListener;
import somo.phone.accelerometer.AccelerometerReader;
import somo.phone.accelerometer.Level;
import somo.phone.accelerometer.PowerCalculator;

import vc.core.R;

/*
 * class for grade preference settings
 */
public class GradePreferences extends PreferenceActivity implements Preference.OnPreferenceClickListener {
	private static final String TAG = "PowerPreferences";
	private LifecycleManager mLifecycleManager = LifecycleManager.INSTANCE;
	/**
	 * Fetched once when the activity is constructed and passed into the calibration chain.
	 */
	private SensorListener mSensorListener = mLifecycleManager.getSensorListener();
	/**
	 * Created in a field initializer, so it is bound to the thread that constructs the activity.
	 * Reader callbacks are posted here before they update dialogs.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Being constant true, onBeforeCalibrateGrade always goes on to calibrateGrade.
	 */
	private static final boolean BIDIRECTIONAL_CALIBRATION = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before resetView loads the preference XML and setListeners looks up preferences.
		SettingsManager.setSharedPreferencesName(this);
		resetView();
		setListeners();
	}

	private void resetView(){
		addPreferencesFromResource(R.xml.grade_settings);
		getPreferenceScreen().findPreference(
				getString(R.string.settings_power_grade_calibration));
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (SettingsManager.DEBUG) Log.i(TAG, "onPreferenceClick(" + preference.getKey() + ")");
		if(preference.getKey().equals(getString(R.string.settings_power_grade_calibration))) {
			onBeforeCalibrateGrade(mHandler, mSensorListener);
		} 
		// Returns true for every preference, including keys other than the calibration one, so all
		// clicks count as handled.
		return true;
	}
	
	private void setListeners() {
		PreferenceScreen preferences = getPreferenceScreen();
		
		// Assumes grade_settings defines a preference with this key; otherwise findPreference
		// returns null and the next line throws.
		Preference gradeCalibrationBps = preferences
				.findPreference(getString(R.string.settings_power_grade_calibration));
		gradeCalibrationBps.setOnPreferenceClickListener(this);
	}

	/**
	 * Runs a timed sign-only calibration. A cancelable dialog is shown, and after the delay the
	 * current grade is read, the stored direction may be flipped, the direction is saved and the
	 * dialog is dismissed.
	 */
	public static void calibrateGradeRepeat(final Activity activity, final Handler handler, final SensorListener sensorListener) {
		final Dialog d = new AlertDialog.Builder(activity).
				setTitle(R.string.message_power_repeat_calibrating_grade_title).
				setMessage(R.string.message_power_calibrating_grade_summary).
				setCancelable(true).
				create();
		d.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				AccelerometerReader.cancelCalibration();
			}
		});
		d.show();

		handler.postDelayed(new Runnable() {
			public void run() {
				Toast.makeText(activity, R.string.message_power_grade_sign_calibrated, Toast.LENGTH_LONG).show();
				float grade = PowerCalculator.getGrade();
				System.out.println("Calibrating grade sign, grade=" + grade);
				// A positive grade here means the sign is inverted. For example, grade 1.5 toggles
				// the direction, while 0 or -1.5 leaves it unchanged.
				if (grade > 0)
					Level.setGradeDirection(!Level.getGradeDirection());
				LifecycleManager.INSTANCE.getSettingsManager().savePreference(
						activity.getString(R.string.settings_power_grade_sign_calibration), Level.getGradeDirection());
				d.dismiss();
			}
		}, 1000 * 2);
	}
	
	/**
	 * The dialog is not cancelable, so the user can only leave it through OK, which starts
	 * calibrateGradeRepeat with this activity.
	 */
	final void showRiseBikeDialog(final Handler handler, final SensorListener sensorListener) {
		AlertDialog d = new AlertDialog.Builder(this)
				.setMessage(R.string.settings_power_grade_repeat_calibration_summary)
				.setCancelable(false).create();
		
		d.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				calibrateGradeRepeat(GradePreferences.this, handler, sensorListener);
				dialogInterface.dismiss();
			}
		});
		d.show();
	}
	
	/**
	 * A non-cancelable completion message whose only button dismisses it.
	 */
	private void showCalibrationCompleteDialog() {
		AlertDialog d = new AlertDialog.Builder(this)
				.setMessage(R.string.grade_calibration_complete_message)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {dialog.dismiss();}
				}).create();
				d.show();
		}
	
	@SuppressWarnings("deprecation")
	private void showCalibrationProgress() {
		// The dialog is indeterminate and cancelable; back-cancel stops the reader's calibration.
		// It is kept in progress so dismissCalibrationProgress can close it later.
		progress = ProgressDialog.show(this, getString(R.string.message_power_calibrating_grade_title), getString(R.string.message_power_calibrating_grade_summary), true, true, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				AccelerometerReader.cancelCalibration();
			}
		});
		// Touching outside does not cancel, so only the back key triggers the cancel listener.
		progress.setCanceledOnTouchOutside(false);
	}
	
	/**
	 * Clearing the field after dismissing makes repeated calls harmless; a second call finds null
	 * and does nothing.
	 */
	final void dismissCalibrationProgress() {
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}
	}
	/**
	 * Shared by both calibration steps; each showCalibrationProgress replaces the reference.
	 */
	ProgressDialog progress;
	
	private void onBeforeCalibrateGrade (final Handler handler, final SensorListener sensorListener){
		
		if (BIDIRECTIONAL_CALIBRATION) 
			calibrateGrade(handler, sensorListener);
	}
	private void calibrateGrade(final Handler handler, final SensorListener sensorListener) {
		// Start the Bluetooth sensor when it is the accelerometer source
		if (ApplConfig.getAccelerometerSource() == 2)
			BluetoothSensor.startDrivingIfConnected(sensorListener);
		calibrateGradeOpposite();
	}
	/**
	 * First step: Cancel closes the dialog without calibrating, and Start shows progress and
	 * calibrates in the current position.
	 */
	private void calibrateGradeOpposite(){
		new AlertDialog.Builder(this)
		.setTitle(R.string.settings_power_grade_calibration_title)
		.setMessage(R.string.settings_power_grade_calibration_opposite_summary)
		.setNegativeButton(R.string.settings_button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}
		}).setPositiveButton(R.string.button_start, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				showCalibrationProgress();
				startOppositeCalibration();
			}
		}).show();
	}
	/**
	 * Zero level from the first position, read when the opposite calibration finishes to form the
	 * average.
	 */
	private Level.Value directLevel;
	private void startOppositeCalibration() { 
		// The command code is ignored. The result is handled on mHandler's thread before dialogs
		// are touched.
		AccelerometerReader.calibrateLevel(new SimpleListener() {
			public void onCommand(int cmd) {
				mHandler.post(new Runnable() {
					public void run() {
						// Captured before the next step, because the second calibrateLevel
						// replaces Level's zero level.
						directLevel = Level.getZeroLevelValue();
						dismissCalibrationProgress();
						switchCalibration();
					}
				});
			}
		});
	}
	/**
	 * Second step, entered only after the direct calibration succeeds. Cancel here keeps the
	 * direct zero level in Level.
	 */
	private void switchCalibration(){
		new AlertDialog.Builder(this)
		.setTitle(R.string.settings_power_grade_calibration_title)
		.setMessage(R.string.grade_calibration_switch_message)
		.setNegativeButton(R.string.settings_button_cancel, null)
		.setPositiveButton(R.string.button_start, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				showCalibrationProgress();
				// Read once when Start is pressed, before the second calibration changes the zero
				// level. It decides the sign flip afterwards.
				final float directGrade = PowerCalculator.getGrade();
				AccelerometerReader.calibrateLevel(new SimpleListener() {
					public void onCommand(int cmd) {
						mHandler.post(new Runnable() {
							public void run() {
								Level.Value oppositeLevel = Level.getZeroLevelValue();
								// The average of the two positions is applied through its string
								// form and then saved as a string. After that, a positive
								// directGrade toggles the direction.
								final Level.Value averageLevel = Level.Value.average(directLevel, oppositeLevel);
								Level.restoreZeroLevelValue(averageLevel.toString());
								LifecycleManager.INSTANCE.getSettingsManager().savePreference(
										getString(R.string.settings_power_grade_calibration), Level.getZeroLevelValue().toString());
								// set measured direction from both sides cal
								if (directGrade > 0f)
									Level.setGradeDirection(! Level.getGradeDirection());
								// In debug builds, shows the direct, opposite and average levels,
								// the grade and the resulting direction.
								if (SettingsManager.DEBUG) {
									new AlertDialog.Builder(GradePreferences.this)
										.setMessage("direct   : " + directLevel + "\n" + 
												    "opposite : " + oppositeLevel + "\n" +
												    "average  : " + averageLevel + "\n" + 
												    "direct Gr: " + directGrade + "\n" + 
								 				    "direction:" + Level.getGradeDirection()).setCancelable(false)
										.setNegativeButton("OK", null).create().show();
								}
								// Saved after any flip, so the stored sign matches the live Level
								// direction.
								LifecycleManager.INSTANCE.getSettingsManager().savePreference(
										getString(R.string.settings_power_grade_sign_calibration), Level.getGradeDirection());
								// The progress dialog is closed first, then the completion dialog
								// is shown over the settings screen.
								dismissCalibrationProgress();
								new AlertDialog.Builder(GradePreferences.this)
									.setTitle(R.string.settings_power_grade_calibration_title)
									.setMessage(R.string.grade_calibration_complete_message)
									.setPositiveButton(R.string.ok, null)
									.show();
							}
						});
					}
				});
			}
		}).show();
		
	}
}
