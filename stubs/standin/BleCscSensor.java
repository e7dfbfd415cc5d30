/*
 * Stand-in for a BLE cycling speed and cadence sensor (a hub, crank or seat sensor, a device that
 * can't be had): its GATT side, the CSC service with its measurement, the battery level, the
 * device information with the firmware version, and the wheel and crank measurements it notifies.
 */
package standin;

import java.util.Arrays;
import java.util.List;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

public class BleCscSensor {

	private final BluetoothGattService csc = new BluetoothGattService(BleHeartRateStrap.uuid16(0x1816), BluetoothGattService.SERVICE_TYPE_PRIMARY);
	private final BluetoothGattService battery = new BluetoothGattService(BleHeartRateStrap.uuid16(0x180F), BluetoothGattService.SERVICE_TYPE_PRIMARY);
	private final BluetoothGattService information = new BluetoothGattService(BleHeartRateStrap.uuid16(0x180A), BluetoothGattService.SERVICE_TYPE_PRIMARY);
	private final BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(BleHeartRateStrap.uuid16(0x2A5B),
			BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);

	public BleCscSensor(int batteryLevel, String firmware) {
		measurement.addDescriptor(new BluetoothGattDescriptor(BleHeartRateStrap.uuid16(0x2902),
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		csc.addCharacteristic(measurement);
		BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(BleHeartRateStrap.uuid16(0x2A19),
				BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
		level.setValue(new byte[] {(byte) batteryLevel});
		battery.addCharacteristic(level);
		BluetoothGattCharacteristic version = new BluetoothGattCharacteristic(BleHeartRateStrap.uuid16(0x2A26),
				BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
		version.setValue(firmware);
		information.addCharacteristic(version);
	}

	public List<BluetoothGattService> getServices() {
		return Arrays.asList(csc, battery, information);
	}

	public BluetoothGattCharacteristic getMeasurement() {
		return measurement;
	}

	/** Notifies the wheel revolutions and the last wheel event time (1/1024 s). */
	public void wheel(BluetoothGatt gatt, BluetoothGattCallback phone, int revolutions, int time) {
		measurement.setValue(new byte[] {1, (byte) revolutions, (byte) (revolutions >> 8), (byte) (revolutions >> 16),
				(byte) (revolutions >> 24), (byte) time, (byte) (time >> 8)});
		phone.onCharacteristicChanged(gatt, measurement);
	}

	/** Notifies the crank revolutions and the last crank event time (1/1024 s). */
	public void crank(BluetoothGatt gatt, BluetoothGattCallback phone, int revolutions, int time) {
		measurement.setValue(new byte[] {2, (byte) revolutions, (byte) (revolutions >> 8), (byte) time, (byte) (time >> 8)});
		phone.onCharacteristicChanged(gatt, measurement);
	}
}
