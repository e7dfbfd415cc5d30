/*
 * Hosts the power settings screen and pushes each edit into the static state of PowerCalculator
 * and ApplConfig. onCreate names the shared preferences, loads the preference XML, fills titles
 * and enabled states from current values, and then attaches change listeners. Most listeners
 * validate or convert the new value, store it in the calculator, and refresh the affected titles.
 * Deceleration calibration is a static entry point that any activity can call with its own handler
 * and sensor listener. It opens a start dialog, runs the calibration with a progress bar, and
 * reports the outcome in a dialog posted to that handler.
 */
package somo.android.power;

import ac.core.LifecycleManager;
import ac.core.SettingsManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import somo.android.sensor.BluetoothSensor;
import somo.common.ApplConfig;
import somo.common.data.sensor.SensorListener;
import somo.phone.accelerometer.AccelerometerReader;
import somo.phone.accelerometer.DecelerationCurve;
import somo.phone.accelerometer.PowerCalculator;

import vc.core.R;

public class PowerPreferences extends PreferenceActivity {

    private static final String TAG = "PowerPreferences";

    /**
     * When true, calibrationFinished stops the accelerometer log before it picks the result
     * message.
     */
    private static final boolean LOG_DECELERATION = true;

    private LifecycleManager mLifecycleManager = LifecycleManager.INSTANCE;
    /**
     * Taken from the lifecycle singleton when the activity is constructed. Used to read the stored
     * A, B and C strings and to save recalculated weight strings.
     */
    private SettingsManager mPreferences = LifecycleManager.INSTANCE.getSettingsManager();

    /**
     * Sent to the caller's handler after a calibration succeeds while the resistance fitting mode
     * is 0.
     */
    public static final int MSG_UPDATE_Ar = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before addPreferencesFromResource, because preferences bind to their stored values
        // while the XML is inflated.
        SettingsManager.setSharedPreferencesName(this);
        addPreferencesFromResource(R.xml.power_settings);

        // Titles and enabled states are filled before listeners exist, so this first pass triggers
        // no change handling.
        resetView();
        setListeners();
    }

    private void setListeners() {
        // A failure while setting up the grade option is only logged, and the weight and
        // deceleration setup below still runs.
        try {
            CheckBoxPreference grade = ((CheckBoxPreference) getPreferenceScreen().findPreference(
                    getString(R.string.settings_power_use_grade)));
            // With grade disabled in the configuration, the option is removed from the screen and
            // the calculator is forced to exclude grade, whatever was stored before.
            if (!ApplConfig.isEnableGrade()) {
                getPreferenceScreen().removePreference(grade);
                PowerCalculator.setIncludeGradeInPower(false);
            } else {
                // The checkbox mirrors the calculator's current flag, and each later toggle is
                // written straight back to it.
                grade.setChecked(PowerCalculator.isIncludeGradeInPower());
                grade.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        PowerCalculator.setIncludeGradeInPower((Boolean) newValue);
                        return true;
                    }
                });
            }
        } catch (Exception ex) {
            Log.e(TAG, "settings_power_use_grade", ex);
        }
        Preference unit = getPreferenceScreen().findPreference(
                getString(R.string.settings_weight_unit));
        // The unit is stored first, so setWeightTitles sees the new unit through isWeightUnitsKg.
        // The displayed weights are then rewritten from the kilogram values PowerCalculator holds,
        // not converted from the old text.
        unit.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ApplConfig.setWeightUnitsKg((Boolean) newValue);
                recalculateWeightUnits();
                resetView();
                return true;
            }
        });
        EditTextPreference wCyclist = (EditTextPreference) getPreferenceScreen().findPreference(
                getString(R.string.settings_power_cyclist_weight));
        // The typed value is in the user's unit and is converted to kilograms for setMc. Text that
        // does not parse, such as "" or "7x", returns false, so Android rejects the change and the
        // old value stays.
        wCyclist.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean res = false;
                try {
                    float newWeight = Float.parseFloat(newValue.toString());
                    PowerCalculator.setMc(ApplConfig.userWeightToKg(newWeight));
                    res = true;
                } catch (NumberFormatException e) {
                }
                return res;
            }
        });
        EditTextPreference wBike = (EditTextPreference) getPreferenceScreen().findPreference(
                getString(R.string.settings_power_bike_weight));
        // Same handling as the cyclist weight, feeding setMv instead. For example, "9.5" in the
        // current unit is converted to kilograms before it is stored.
        wBike.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean res = false;
                try {
                    float newWeight = Float.parseFloat(newValue.toString());
                    PowerCalculator.setMv(ApplConfig.userWeightToKg(newWeight));
                    res = true;
                } catch (NumberFormatException e) {
                }
                return res;
            }
        });
        Preference deceleration = getPreferenceScreen().findPreference(
                getString(R.string.settings_power_normal_deceleration_calibrate));
        // The calibration entry may be absent from the XML, and then no click handling is set up.
        if (deceleration != null) {
            try {
                // check if we have commons math
                Class.forName("org.apache.commons.math.analysis.polynomials.PolynomialFunction");
                // The listener is attached only after the class lookup succeeds. Each click passes
                // this activity's handler and the sensor listener current at click time.
                deceleration
                        .setOnPreferenceClickListener(new OnPreferenceClickListener() {
                            public boolean onPreferenceClick(Preference preference) {
                                calibrateDeceleration(PowerPreferences.this, mHandler,
                                        mLifecycleManager.getSensorListener());
                                return true;
                            }
                        });
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "no commons math available", e);
                deceleration.setEnabled(false);
            }
        }
        Preference decelerationMode = getPreferenceScreen().findPreference(
                getString(R.string.settings_power_deceleration_mode));
        if (decelerationMode != null) {
            decelerationMode.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // List preference values arrive as strings, so the mode is parsed to an int.
                    // The normal deceleration entry is then re-enabled or disabled to match the
                    // new mode.
                    PowerCalculator.setResistanceFittingMode(Integer.parseInt(newValue.toString()));
                    updateDecelerationPrefs();
                    return true;
                }
            });
        }
        // The A, B and C entries share one validating listener.
        EditTextPreference decA = (EditTextPreference) getPreferenceScreen().findPreference(
                getString(R.string.settings_power_a));
        decA.setOnPreferenceChangeListener(resistancePrefsChangeListener);
        EditTextPreference decB = (EditTextPreference) getPreferenceScreen().findPreference(
                getString(R.string.settings_power_b));
        decB.setOnPreferenceChangeListener(resistancePrefsChangeListener);
        EditTextPreference decC = (EditTextPreference) getPreferenceScreen().findPreference(
                getString(R.string.settings_power_c));
        decC.setOnPreferenceChangeListener(resistancePrefsChangeListener);
    }

    /**
     * Accepts only numbers from 0 to 0.1 inclusive. For example, 0.05 passes, while 0.2, -0.01 or
     * "abc" show the range toast and return false, which keeps the stored value. Android calls
     * this before it saves the new value, so the title refresh is posted 10 ms later to read the
     * saved string and not the old one.
     */
    private Preference.OnPreferenceChangeListener resistancePrefsChangeListener = new OnPreferenceChangeListener() {
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean correct = false;
            try {
                float val = Float.parseFloat(newValue.toString());
                if (val < 0.0f || val > 0.1f) {
                    correct = false;
                } else
                    correct = true;
            } catch (Exception ex) {
                // do nothing
            }
            if (!correct) {
                Toast.makeText(PowerPreferences.this, R.string.settings_power_abc_range_error,
                        Toast.LENGTH_LONG).show();
            } else {
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        updateResistancePrefsTitles();
                    }
                }, 10);
            }
            return correct;
        }
    };

    /**
     * Builds titles of the form "A = 0.005" from the strings stored under each key. A key with no
     * stored value (null) leaves that entry's existing title unchanged.
     */
    private void updateResistancePrefsTitles() {
        EditTextPreference decA = (EditTextPreference) getPreferenceScreen().findPreference(
                getString(R.string.settings_power_a));
        EditTextPreference decB = (EditTextPreference) getPreferenceScreen().findPreference(
                getString(R.string.settings_power_b));
        EditTextPreference decC = (EditTextPreference) getPreferenceScreen().findPreference(
                getString(R.string.settings_power_c));

        String value = mPreferences.readStringPreference(getString(R.string.settings_power_a));
        if (value != null) {
            decA.setTitle("A = " + value);
        }
        value = mPreferences.readStringPreference(getString(R.string.settings_power_b));
        if (value != null) {
            decB.setTitle("B = " + value);
        }
        value = mPreferences.readStringPreference(getString(R.string.settings_power_c));
        if (value != null) {
            decC.setTitle("C = " + value);
        }
    }

    private void showCalibrationDialog() {
    }

    /**
     * The progress updates and the result dialog run as Runnables on the given handler, so it
     * should belong to the UI thread. Calibration proceeds only with a connected sensor listener.
     * A null or disconnected listener gets a retry-connect message instead.
     */
    public static void calibrateDeceleration(final Activity context, final Handler handler,
            final SensorListener sensorListener) {
        if (sensorListener != null && sensorListener.isConnected()) {
            BluetoothSensor.startDrivingIfConnected(sensorListener);
            // This dialog holds the start button. Calibration does not begin until the button is
            // pressed.
            final AlertDialog d = new AlertDialog.Builder(context).create();
            d.setTitle(R.string.settings_power_normal_deceleration_calibrate_title);
            d.setCancelable(true);
            View progressView = LayoutInflater.from(context).inflate(
                    R.layout.power_calibrate_deceleration, null);
            Button start = (Button) progressView
                    .findViewById(R.id.button_calibrate_deceleration_start);

            final ProgressDialog progress = new ProgressDialog(context);
            progress.setMessage(context
                    .getString(R.string.message_calibrate_deceleration_progress));
            progress.setIndeterminate(false);
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Cancelling the progress dialog, for example with back, cancels the running
            // calibration.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    PowerCalculator.DECELERATION.cancelCalibration();
                }
            });
            // The bar counts down speed from 40: progress is 40 minus the current speed, as
            // computed in currentSpeed.
            progress.setMax(40);
            start.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // The deceleration listener is subscribed to the data provider before
                    // calibration starts. calibrationFinished unsubscribes it for every result
                    // code.
                    LifecycleManager.INSTANCE.getDataProviderManager()
                            .registerDataProviderSubscriber(PowerCalculator.DECELERATION.LISTENER);
                    progress.show();
                    PowerCalculator.DECELERATION
                            .startCalibration(new DecelerationCurve.DecelerationCurveListener() {
                                public void calibrationFinished(int result) {
                                    if (LOG_DECELERATION) {
                                        AccelerometerReader.stopLog();
                                    }
                                    int msgId;

                                    boolean dismissDialog = false;
                                    // Result codes are 1 ok, 2 speed too low, 3 approximation
                                    // failed, 4 cancelled, and anything else failed. Only 1 and 4
                                    // close the start dialog. The other codes leave it open so the
                                    // user can press start again.
                                    switch (result) {
                                    case 1:
                                        msgId = R.string.message_calibrate_deceleration_finish_ok;
                                        dismissDialog = true;
                                        // Mode 0 is the same mode in which updateDecelerationPrefs
                                        // enables the normal deceleration entry.
                                        if (PowerCalculator.getResistanceFittingMode() == 0) {
                                            handler.obtainMessage(MSG_UPDATE_Ar).sendToTarget();
                                        }
                                        break;
                                    case 2:
                                        msgId = R.string.message_calibrate_deceleration_finish_low_speed;
                                        break;
                                    case 3:
                                        msgId = R.string.message_calibrate_deceleration_finish_failed_approx;
                                        break;
                                    case 4:
                                        msgId = R.string.message_calibrate_deceleration_finish_cancelled;
                                        dismissDialog = true;
                                        break;
                                    default:
                                        msgId = R.string.message_calibrate_deceleration_finish_failed;
                                        break;
                                    }
                                    LifecycleManager.INSTANCE.getDataProviderManager()
                                            .unregisterDataProviderSubscriber(
                                                    PowerCalculator.DECELERATION.LISTENER);
                                    // The progress bar is closed for every result, before any
                                    // result dialog appears.
                                    progress.dismiss();
                                    if (dismissDialog) {
                                        d.dismiss();
                                    }

                                    // A final copy is needed because the anonymous Runnable below
                                    // cannot capture the non-final msgId.
                                    final int i = msgId;
                                    // The result dialog is built inside a Runnable on the
                                    // handler's thread, not on the thread that reported the
                                    // result.
                                    handler.post(new Runnable() {
                                        public void run() {
                                            AlertDialog resultDialog = new AlertDialog.Builder(
                                                    context).setCancelable(true)
                                                    .setMessage(context.getString(i))
                                                    .setPositiveButton(R.string.ok, null)
                                                    .create();
                                            resultDialog.show();
                                        }
                                    });
                                }

                                @Override
                                public void currentSpeed(final float v, final float a) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            // The speed is truncated to an int. For example, v =
                                            // 25.7 gives 40 - 25 = 15. Speeds of 40 or more give 0
                                            // or less, and the bar is left unchanged.
                                            int val = 40 - (int) v;
                                            if (val > 0) {
                                                progress.setProgress(val);
                                            }
                                        }
                                    });
                                }

                            });

                    // Logging starts right after startCalibration, regardless of LOG_DECELERATION.
                    AccelerometerReader.startLog();
                }
            });
            d.setView(progressView);
            d.show();
        } else {
            // Reached when the sensor listener is null or not connected. The message is posted to
            // the handler like the calibration results.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    AlertDialog resultDialog = new AlertDialog.Builder(context).setCancelable(true)
                            .setMessage(context.getString(R.string.message_sensor_retry_connect_text))
                            .setPositiveButton(R.string.ok, null)
                            .create();
                    resultDialog.show();
                }
                
            });
        }
    }

    /**
     * Sets the weight titles manually depending on the current unit.
     */
    private void setWeightTitles() {
        // One unit label is chosen for all three titles. The checkbox gets it after a space, and
        // the two weight dialogs get it in parentheses, such as "(kg)" or "(lbs)".
        String unit = getString(ApplConfig.isWeightUnitsKg() ? R.string.unit_kg : R.string.unit_lbs);
        CheckBoxPreference weightUnit = (CheckBoxPreference) getPreferenceScreen().findPreference(
                getString(R.string.settings_weight_unit));
        weightUnit.setTitle(getString(R.string.settings_weight_unit_title) + " " + unit);
        DialogPreference userWeight = (DialogPreference) getPreferenceScreen().findPreference(
                getString(R.string.settings_power_cyclist_weight));
        userWeight.setDialogTitle(getString(R.string.settings_power_cyclist_weight_title) + " ("
                + unit + ")");
        DialogPreference bikeWeight = (DialogPreference) getPreferenceScreen().findPreference(
                getString(R.string.settings_power_bike_weight));
        bikeWeight.setDialogTitle(getString(R.string.settings_power_bike_weight_title) + " ("
                + unit + ")");
    }

    /**
     * Converts the kilogram masses held by PowerCalculator into the current unit and formats them
     * with one decimal. Each is written both to its edit field and to the settings store, so the
     * stored strings match the new unit. Programmatic setText does not fire onPreferenceChange, so
     * setMc and setMv are not called again here.
     */
    private void recalculateWeightUnits() {
        EditTextPreference userWeight = (EditTextPreference) getPreferenceScreen()
                .findPreference(getString(R.string.settings_power_cyclist_weight));
        String cw = ApplConfig.formatFloat(ApplConfig.kgToUserWeight(PowerCalculator.getMc()), 1,
                false);
        Log.d(TAG, "recalculateWeightUnits(), Mc=" + PowerCalculator.getMc() + ", cw=" + cw);
        userWeight.setText(cw);
        mPreferences.savePreference(getString(R.string.settings_power_cyclist_weight), cw);
        EditTextPreference bikeWeight = (EditTextPreference) getPreferenceScreen()
                .findPreference(getString(R.string.settings_power_bike_weight));
        String bw = ApplConfig.formatFloat(ApplConfig.kgToUserWeight(PowerCalculator.getMv()), 1,
                false);
        bikeWeight.setText(bw);
        mPreferences.savePreference(getString(R.string.settings_power_bike_weight), bw);
    }

    /**
     * The normal deceleration entry is usable only in fitting mode 0. For example, switching to
     * mode 1 greys it out.
     */
    private void updateDecelerationPrefs() {
        Preference nd = getPreferenceScreen().findPreference(
                getString(R.string.settings_power_normal_deceleration));
        if (nd != null) {
            nd.setEnabled(PowerCalculator.getResistanceFittingMode() == 0);
        }
    }

    /**
     * Refreshes everything derived from current state: weight unit titles, the enabled state for
     * the fitting mode, and the A, B and C titles. Runs at creation and after each unit change.
     */
    private void resetView() {
        setWeightTitles();
        updateDecelerationPrefs();
        updateResistancePrefsTitles();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Created during construction on the main thread. It runs the delayed coefficient title
     * refresh and is handed to calibrateDeceleration, so MSG_UPDATE_Ar from a successful
     * calibration arrives here.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_UPDATE_Ar:
                break;
            }
        }
    };

}
