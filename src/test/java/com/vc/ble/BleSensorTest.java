package com.vc.ble;

import static ac.core.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ac.core.AppHost;
import ac.core.DataScreen;
import somo.android.sensor.hrm.HrmPreferences;
import standin.BleHeartRateStrap;
import vc.core.R;

@RunWith(RobolectricTestRunner.class)
public class BleSensorTest {

	static final String STRAP = "00:22:D0:00:00:02";

	@After
	public void close() {
		AppHost.close();
	}

	@Test
	public void onAPhoneWithBleTheStoredStrapConnectsOverGattAndItsHeartRateIsShown() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		app.getSharedPreferences("5", 0).edit().putString(HrmPreferences.PREFERENCE_ADDRESS, STRAP).commit();
		DataScreen screen = AppHost.ready();

		HrmPreferences hrm = Robolectric.buildActivity(HrmPreferences.class).setup().get();
		Preference connect = hrm.getPreferenceScreen().findPreference(hrm.getString(R.string.settings_hrm_find));
		connect.getOnPreferenceClickListener().onPreferenceClick(connect);
		Intent intent = shadowOf(hrm).getNextStartedActivityForResult().intent;
		assertEquals(ConnectBLEHrmSensor.class.getName(), intent.getComponent().getClassName());
		Activity c = Robolectric.buildActivity(ConnectBLEHrmSensor.class, intent).setup().get();

		// the strap answers the phone's GATT client
		BluetoothDevice device = adapter.getRemoteDevice(STRAP);
		until(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
		BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
		BleHeartRateStrap strap = new BleHeartRateStrap();
		BluetoothGattService service = strap.getService();
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).allowCharacteristicNotification(strap.getMeasurement());
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		until(c::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());

		strap.notify(gatt, shadowOf(gatt).getGattCallback(), 137);
		until(() -> "137".equals(((TextView) screen.findViewById(R.id.line3left)).getText().toString()));
	}
}
