/*
 * Stand-in for a BLE heart-rate strap (a device that can't be had): its GATT side, the Heart Rate
 * service with its measurement characteristic and notification descriptor, and the measurements
 * it notifies (8-bit heart rate format).
 */
package standin;

import java.util.UUID;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

public class BleHeartRateStrap {

	static UUID uuid16(int id) {
		return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
	}

	private final BluetoothGattService service = new BluetoothGattService(uuid16(0x180D), BluetoothGattService.SERVICE_TYPE_PRIMARY);
	private final BluetoothGattCharacteristic measurement = notifying(0x2A37);

	public BleHeartRateStrap() {
		service.addCharacteristic(measurement);
	}

	/** A characteristic that notifies, with the descriptor that turns its notifications on. */
	static BluetoothGattCharacteristic notifying(int id) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid16(id), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		c.addDescriptor(new BluetoothGattDescriptor(uuid16(0x2902), BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		return c;
	}

	public BluetoothGattService getService() {
		return service;
	}

	public BluetoothGattCharacteristic getMeasurement() {
		return measurement;
	}

	/** Notifies a measurement to the phone's GATT client. */
	public void notify(BluetoothGatt gatt, BluetoothGattCallback phone, int heartRate) {
		measurement.setValue(new byte[] {0, (byte) heartRate});
		phone.onCharacteristicChanged(gatt, measurement);
	}
}
