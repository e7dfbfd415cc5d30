/*
 * Settings screen for a crank cadence sensor, built on CSCActivity: it loads the crank preference
 * XML, shows the current values in the list titles, and wires listeners that pass the averaging
 * interval to CadenceCalculator and the transmit rate to ApplConfig and the bound service. It
 * binds CscCrankSensorService, stores the bound device address under "BLE_CRANK_SENSOR" and offers
 * devices whose names match "(CRANK|SEAT)". While a service exists, resetGui locks the rate list,
 * and handleDisconnectGui unlocks it again.
 */
package com.vc.ble.csc;

import ac.core.SettingsManager;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.Menu;

import com.vc.ble.profile.BleProfileService;

import somo.common.ApplConfig;
import somo.phone.accelerometer.CadenceCalculator;

import vc.core.R;

public class CscCrankActivity extends CSCActivity {

	private static final String TAG = CscCrankActivity.class.getSimpleName();

	@Override
	protected void onCreateView(Bundle savedInstanceState) {
		addPreferencesFromResource(R.xml.csc_crank_sensor_settings);
		updateListPreferenceTitle((ListPreference) findPreference(R.string.settings_csc_cadence_averaging_points), R.string.settings_sensor_averaging_points_title);
		updateListPreferenceTitle((ListPreference) findPreference(R.string.csc_crank_sensor_rate), R.string.settings_sensor_rate_title);
	}
	
	@Override
	protected void setListeners() {
		// The base listeners are installed first; resetGui later calls the rate listener set here
		// directly, so this must have run before then.
		super.setListeners();
		
		final ListPreference avgPtsPreference = (ListPreference) findPreference(R.string.settings_csc_cadence_averaging_points);
		avgPtsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Integer.parseInt throws NumberFormatException if the selected entry value is not
				// numeric.
				final int pts = Integer.parseInt(newValue.toString());
				CadenceCalculator.setCadenceAveragingInterval(pts);
				updateListPreferenceTitle(avgPtsPreference, R.string.settings_sensor_averaging_points_title);
				return true;
			}
		});

		final ListPreference transmitRatePreference = (ListPreference) findPreference(R.string.csc_crank_sensor_rate);
		transmitRatePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {
				updateListPreferenceTitle(transmitRatePreference, R.string.settings_sensor_rate_title);
				// Byte.valueOf only accepts entry values from -128 to 127.
				final byte newByteValue = Byte.valueOf(newValue.toString());
				// The rate is stored and pushed only when it differs from the stored one, so
				// picking the same entry again just refreshes the title.
				if (ApplConfig.getCrankSensorRate() != newByteValue) {
					ApplConfig.setCrankSensorRate(newByteValue);
					// With no bound service the new rate is only stored in ApplConfig.
					if (mService != null) {
						mService.pushTransmissionRate();
					}
				}
				return true;
			}
		});
	}

	@Override
	protected Class<? extends BleProfileService> getServiceClass() {
		return CscCrankSensorService.class;
	}

	@Override
	protected void onServiceBinded(CSCService.CSCBinder binder) {
		SettingsManager.INSTANCE.savePreference("BLE_CRANK_SENSOR", binder.getDeviceAddress());
	}

	@Override
	protected String getNameFilter() {
		// An alternation, so the filter covers both CRANK and SEAT names, unlike the single-word
		// hub and seat filters.
		return "(CRANK|SEAT)";
	}

	@Override
	protected int getDefaultDeviceName() {
		return R.string.settings_sensor_crank_title;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown for this screen.
		return false;
	}

	@Override
	protected String getDeviceAddress() {
		return SettingsManager.INSTANCE.getSensorAddress("BLE_CRANK_SENSOR");
	}

	@Override
	protected String getDeviceType() {
		return "BLE_CRANK_SENSOR";
	}
	
	@Override
	protected void resetGui() {
		super.resetGui();
		if (mService != null) {
			final ListPreference p = (ListPreference) findPreference(R.string.csc_crank_sensor_rate);
			p.setEnabled(false);
			if (!mService.isRevProfile()) {
				// without the rev profile, fall back to the first rate entry
				p.setValueIndex(0);
				// Calls the listener as a user change would: it refreshes the title and, if the
				// stored crank rate is not already 1, stores 1 and pushes it to the service.
				p.getOnPreferenceChangeListener().onPreferenceChange(p, "1");
			}
		}
	}
	
	@Override
	protected void handleDisconnectGui() {
		super.handleDisconnectGui();
		// Reopens the rate choice that resetGui locked while connected.
		findPreference(R.string.csc_crank_sensor_rate).setEnabled(true);
	}
}
