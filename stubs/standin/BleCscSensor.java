/*
 * Stand-in for a BLE cycling speed and cadence sensor (a hub, crank or seat sensor, a device that
 * can't be had): its GATT side, the CSC service with its measurement, the battery level, the
 * device information with the firmware version, and the wheel and crank measurements it notifies;
 * with the sensors' own REV profile also the REV service, whose measurement gives the revolutions
 * in parts with the time in ms, and whose rate characteristic takes the transmission rate.
 */
package standin;

import java.util.ArrayList;
import java.util.List;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

public class BleCscSensor {

	private final BluetoothGattService csc = new BluetoothGattService(BleHeartRateStrap.uuid16(0x1816), BluetoothGattService.SERVICE_TYPE_PRIMARY);
	private final BluetoothGattService battery = new BluetoothGattService(BleHeartRateStrap.uuid16(0x180F), BluetoothGattService.SERVICE_TYPE_PRIMARY);
	private final BluetoothGattService information = new BluetoothGattService(BleHeartRateStrap.uuid16(0x180A), BluetoothGattService.SERVICE_TYPE_PRIMARY);
	private final BluetoothGattService rev = new BluetoothGattService(BleHeartRateStrap.uuid16(0xFFE0), BluetoothGattService.SERVICE_TYPE_PRIMARY);
	private final BluetoothGattCharacteristic measurement = BleHeartRateStrap.notifying(0x2A5B), revMeasurement = BleHeartRateStrap.notifying(0xFFE1);
	private final BluetoothGattCharacteristic rate = new BluetoothGattCharacteristic(BleHeartRateStrap.uuid16(0xFFE2),
			BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
	private final boolean revProfile;

	public BleCscSensor(int batteryLevel, String firmware, boolean revProfile) {
		this.revProfile = revProfile;
		csc.addCharacteristic(measurement);
		rev.addCharacteristic(revMeasurement);
		rev.addCharacteristic(rate);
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
		List<BluetoothGattService> services = new ArrayList<BluetoothGattService>(java.util.Arrays.asList(csc, battery, information));
		if (revProfile) {
			services.add(rev);
		}
		return services;
	}

	public BluetoothGattCharacteristic[] getNotified() {
		return new BluetoothGattCharacteristic[] {measurement, revMeasurement};
	}

	/** The transmission rate the phone wrote last, or -1. */
	public int getRate() {
		return rate.getValue() == null ? -1 : rate.getValue()[0];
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

	/** Notifies the REV measurement: full revolutions, parts of a revolution, parts per revolution and the time in ms. */
	public void revolutions(BluetoothGatt gatt, BluetoothGattCallback phone, int full, int parts, int partsPerRevolution, int time) {
		revMeasurement.setValue(new byte[] {(byte) full, (byte) (full >> 8), (byte) parts, (byte) partsPerRevolution, (byte) time, (byte) (time >> 8)});
		phone.onCharacteristicChanged(gatt, revMeasurement);
	}
}
