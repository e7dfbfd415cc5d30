/*
 * Lets the user set wheel calibration by ratio, by perimeter or by wheel size, and opens a
 * calibration activity. Ratio and perimeter input is range-checked. Accepted values are saved
 * through the SettingsManager held by LifecycleManager, and any existing sensor listener is told
 * to reload its calibration. A ratio also sets the perimeter entry to the ratio times pi, rounded.
 * A refused value shows a toast and is not stored.
 */
package somo.android.settings;

import ac.core.LifecycleManager;
import ac.core.SettingsManager;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import somo.android.sensor.BluetoothSensor;
import somo.android.sensor.CalibrateSensor;

import vc.core.R;

public class WheelSizeFragment extends PreferenceFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener,
		Preference.OnPreferenceChangeListener {
	private Activity mActivity;
	/**
	 * Shared singleton that supplies the settings manager and the current sensor listener, which
	 * may be null.
	 */
	private LifecycleManager mLifecycleManager = LifecycleManager.INSTANCE;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SettingsManager.setSharedPreferencesName(this);
		addPreferencesFromResource(R.xml.settings_wheel_size);
		mActivity = getActivity();
		setListeners();
	}

	@Override
	public void onDestroy() {
		// Dropped here since the toasts and the calibration intent use it as their context.
		mActivity = null;
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the unregister in onPause so the listener is active only while the screen is
		// resumed.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Becomes false for refused input; returning false tells the framework not to store the
		// new value.
		boolean result = true;
		if (preference.getKey().equals(
				getString(R.string.settings_sensor_wheel_ratio))) {
			// Non-numeric input is refused as out of range.
			int ratio;
			try {
				ratio = Integer.parseInt(newValue.toString());
			} catch (NumberFormatException e) {
				ratio = -1;
			}
			if (ratio >= 100 && ratio <= 999) {
				// Worked example: a ratio of 200 gives 200 × π ≈ 628.3, rounded to 628.
				int perimeterValue = (int) Math.round(ratio * Math.PI);
				EditTextPreference perimeter = (EditTextPreference) getPreferenceScreen()
						.findPreference(
								getString(R.string.settings_sensor_perimeter));
				// setText stores the derived perimeter and updates the field without going through
				// this listener again.
				perimeter.setText(String.valueOf(perimeterValue));
				mLifecycleManager.getSettingsManager()
						.saveSensorCalibration(ratio);
				// The listener is notified only when one exists; the calibration is saved either
				// way.
				if (mLifecycleManager.getSensorListener() != null) {
					mLifecycleManager.getSensorListener()
							.updateCalibration();
				}
			} else {
				showError(R.string.message_sensor_wheel_ratio_incorrect);
				result = false;
			}
		} else if (preference.getKey().equals(
				getString(R.string.settings_sensor_perimeter))) {
			int perimeterValue;
			try {
				perimeterValue = Integer.parseInt(newValue.toString());
			} catch (NumberFormatException e) {
				perimeterValue = -1;
			}
			// Accepted perimeter range is 300 to 3000 inclusive; non-numeric input is refused.
			if (perimeterValue >= 300 && perimeterValue <= 3000) {
				mLifecycleManager.getSettingsManager()
						.saveSensorCalibrationPerimeter(perimeterValue);
				if (mLifecycleManager.getSensorListener() != null) {
					mLifecycleManager.getSensorListener()
							.updateCalibration();
				}
			} else {
				// A refused perimeter reuses the ratio error message.
				showError(R.string.message_sensor_wheel_ratio_incorrect);
				result = false;
			}
		}
		else if (preference.getKey().equals(
				getString(R.string.settings_sensor_wheel_size))) {
			// The value must parse as an int; it is saved directly as the perimeter, copied into
			// the perimeter entry, and shown in a toast.
			int wheel_size = Integer.parseInt(newValue.toString());
			SettingsManager.INSTANCE.saveSensorCalibrationPerimeter(wheel_size);
			if (mLifecycleManager.getSensorListener() != null) {
				mLifecycleManager.getSensorListener().updateCalibration();
			}

			EditTextPreference perimeter = (EditTextPreference) getPreferenceScreen()
					.findPreference(
							getString(R.string.settings_sensor_perimeter));
			perimeter.setText(String.valueOf(wheel_size));
			showError("wheel size " + wheel_size);

		}
		return result;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (preference.getKey().equals(
				getString(R.string.settings_sensor_calibrate))) {
			Intent intent = new Intent(mActivity, CalibrateSensor.class);
			// The request code comes from BluetoothSensor.
			startActivityForResult(intent, BluetoothSensor.REQUEST_CALIBRATION);
		}
		// Returns true for any clicked key, marking the click as handled.
		return true;
	}

	private void setListeners() {
		// The calibration entry gets the click listener, the perimeter and the ratio the change
		// listener.
		this.getPreferenceScreen()
				.findPreference(getString(R.string.settings_sensor_calibrate))
				.setOnPreferenceClickListener(this);
		this.getPreferenceScreen()
				.findPreference(getString(R.string.settings_sensor_wheel_ratio))
				.setOnPreferenceChangeListener(this);
		this.getPreferenceScreen()
				.findPreference(getString(R.string.settings_sensor_perimeter))
				.setOnPreferenceChangeListener(this);
		// The wheel size entry also sends its changes to onPreferenceChange.
		this.getPreferenceScreen()
				.findPreference(getString(R.string.settings_sensor_wheel_size))
				.setOnPreferenceChangeListener(this);
	}

	/**
	 * Both overloads show a long toast against mActivity, one from a string resource and one from
	 * plain text.
	 */
	private void showError(final int messageId) {
		Toast.makeText(mActivity, messageId, Toast.LENGTH_LONG).show();
	}

	private void showError(final String message) {
		Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
	}
}
