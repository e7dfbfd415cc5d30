/*
 * Settings screen for a hub speed sensor, built on CSCActivity: it loads the hub preference XML,
 * shows the current averaging and rate values in the list titles, and wires listeners that pass
 * the averaging interval to Protocol.setAverageSpeedInterval and the transmit rate to ApplConfig
 * and the bound service. It binds CscHubSensorService, logs and stores the bound device address
 * under "BLE_HUB_SENSOR", and offers devices matching "HUB". resetGui locks the rate list while a
 * service exists, and handleDisconnectGui unlocks it again.
 */
package com.vc.ble.csc;

import ac.core.SettingsManager;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.Log;
import android.view.Menu;

import com.vc.ble.profile.BleProfileService;

import somo.common.ApplConfig;
import somo.common.Protocol;

import vc.core.R;

public class CscHubActivity extends CSCActivity {

	private static final String TAG = CscHubActivity.class.getSimpleName();

	@Override
	protected void onCreateView(Bundle savedInstanceState) {
		addPreferencesFromResource(R.xml.csc_hub_sensor_settings);
		updateListPreferenceTitle((ListPreference) findPreference(R.string.settings_sensor_averaging_points), R.string.settings_sensor_averaging_points_title);
		updateListPreferenceTitle((ListPreference) findPreference(R.string.csc_hub_sensor_rate), R.string.settings_sensor_rate_title);
	}
	
	@Override
	protected void setListeners() {
		// Base listeners come first; resetGui later invokes the rate listener set here, so this
		// must have run before a reset.
		super.setListeners();
		
		final ListPreference avgPtsPreference = (ListPreference) findPreference(R.string.settings_sensor_averaging_points);
		avgPtsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Integer.parseInt throws NumberFormatException if the entry value is not numeric.
				final int pts = Integer.parseInt(newValue.toString());
				Protocol.setAverageSpeedInterval(pts);
				updateListPreferenceTitle(avgPtsPreference, R.string.settings_sensor_averaging_points_title);
				return true;
			}
		});

		final ListPreference transmitRatePreference = (ListPreference) findPreference(R.string.csc_hub_sensor_rate);
		transmitRatePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {
				updateListPreferenceTitle(transmitRatePreference, R.string.settings_sensor_rate_title);
				// Byte.valueOf only accepts entry values from -128 to 127.
				final byte newByteValue = Byte.valueOf(newValue.toString());
				// Storing and pushing happen only when the hub rate actually changes; choosing the
				// same entry again only refreshes the title.
				if (ApplConfig.getHubSensorRate() != newByteValue) {
					ApplConfig.setHubSensorRate(newByteValue);
					// Without a bound service the rate is only stored and is not sent.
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
		return CscHubSensorService.class;
	}

	@Override
	protected void onServiceBinded(CSCService.CSCBinder binder) {
		Log.d(TAG, "onServiceBinded(): device=" + binder.getDeviceName() + " / " + binder.getDeviceAddress());
		SettingsManager.INSTANCE.savePreference("BLE_HUB_SENSOR", binder.getDeviceAddress());
	}

	@Override
	protected String getNameFilter() {
		return "HUB";
	}

	@Override
	protected int getDefaultDeviceName() {
		return R.string.settings_sensor_hub_title;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	@Override
	protected String getDeviceAddress() {
		return SettingsManager.INSTANCE.getSensorAddress("BLE_HUB_SENSOR");
	}

	@Override
	protected String getDeviceType() {
		return "BLE_HUB_SENSOR";
	}
	
	@Override
	protected void resetGui() {
		super.resetGui();
		if (mService != null) {
			final ListPreference p = (ListPreference) findPreference(R.string.csc_hub_sensor_rate);
			p.setEnabled(false);
			if (!mService.isRevProfile()) {
				// without the rev profile, fall back to the first rate entry
				p.setValueIndex(0);
				// Runs the rate listener as if the user chose "1", which refreshes the title and,
				// if the stored hub rate is not already 1, stores 1 and pushes it.
				p.getOnPreferenceChangeListener().onPreferenceChange(p, "1");
			}
		}
	}
	
	@Override
	protected void handleDisconnectGui() {
		super.handleDisconnectGui();
		// Unlocks the rate list that resetGui disabled while connected.
		findPreference(R.string.csc_hub_sensor_rate).setEnabled(true);
	}
}
