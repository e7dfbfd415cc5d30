/*
 * Receives Bluetooth broadcasts. A device-picker selection is stored in public static fields,
 * where other code can pick up the chosen device. An adapter state change is only logged.
 */
package somo.android.sensor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BluetoothDeviceReceiver extends BroadcastReceiver {
	private String TAG = BluetoothDeviceReceiver.class.getSimpleName();
	public static BluetoothDevice mPendingDevice = null;
	public static boolean isDevicePickerPending = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.v(TAG, "Bluetooth receiver intnet action: " + action);
		BluetoothDevice device = intent
				.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		if (action.equals("android.bluetooth.devicepicker.action.DEVICE_SELECTED")) {
			Log.d(TAG, "enter the case of device selected, device=" + device);
			// A selection without a device leaves both static fields as they were.
			if (device != null) {
				mPendingDevice = device;
				isDevicePickerPending = true;
			}
		} else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
			String deviceName = "null";
			if (device != null) {
				deviceName = device.getName();
			}
			// Both extras fall back to -1 when the intent does not carry them.
			Integer previousState = intent
					.getIntExtra(
							BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
			Integer currentState = intent
					.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
			Log.d(TAG, "state changed from " + previousState + " to "
					+ currentState + " for " + deviceName);
		}
	}
}
