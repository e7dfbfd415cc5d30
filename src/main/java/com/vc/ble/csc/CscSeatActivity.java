/*
 * Settings screen for a seat cadence sensor, built on CSCActivity. It reuses the crank settings
 * XML without adding title updates or listeners of its own, binds CscSeatSensorService, logs the
 * bound device and stores its address under "BLE_SEAT_SENSOR". Devices are offered by the "SEAT"
 * name filter.
 */
package com.vc.ble.csc;

import ac.core.SettingsManager;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

import com.vc.ble.profile.BleProfileService;

import vc.core.R;

public class CscSeatActivity extends CSCActivity {

	private static final String TAG = CscSeatActivity.class.getSimpleName();

	@Override
	protected void onCreateView(Bundle savedInstanceState) {
		// Same XML as the crank screen; unlike CscCrankActivity, no preference listeners are added
		// here.
		addPreferencesFromResource(R.xml.csc_crank_sensor_settings);
	}

	@Override
	protected Class<? extends BleProfileService> getServiceClass() {
		return CscSeatSensorService.class;
	}

	@Override
	protected void onServiceBinded(CSCService.CSCBinder binder) {
		Log.d(TAG, "onServiceBinded(): device=" + binder.getDeviceName() + " / " + binder.getDeviceAddress());
		SettingsManager.INSTANCE.savePreference("BLE_SEAT_SENSOR", binder.getDeviceAddress());
	}

	@Override
	protected String getNameFilter() {
		return "SEAT";
	}

	@Override
	protected int getDefaultDeviceName() {
		return R.string.settings_sensor_seat_title;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false shows no options menu.
		return false;
	}

	@Override
	protected String getDeviceAddress() {
		return SettingsManager.INSTANCE.getSensorAddress("BLE_SEAT_SENSOR");
	}

	@Override
	protected String getDeviceType() {
		return "BLE_SEAT_SENSOR";
	}
}
