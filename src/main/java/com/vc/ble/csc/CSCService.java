package com.vc.ble.csc;

import java.util.UUID;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.IBinder;

import com.vc.ble.profile.BleProfileService;

/**
 * The Cycling Speed and Cadence profile (service 0x1816, measurement 0x2A5B): wheel revolutions
 * with the last wheel event time, and crank revolutions with the last crank event time, in 1/1024
 * s. The sensors' own REV service (0xFFE0) notifies the revolutions in parts with a cumulative
 * time in ms (measurement 0xFFE1: uint16 full revolutions, uint8 parts, uint8 parts per
 * revolution, uint16 time) and takes the transmission rate (0xFFE2, one byte).
 */
public abstract class CSCService extends BleProfileService {

	public static final UUID CSC_SERVICE = uuid16(0x1816);
	public static final UUID CSC_MEASUREMENT = uuid16(0x2A5B);
	public static final UUID REV_SERVICE = uuid16(0xFFE0);
	public static final UUID REV_MEASUREMENT = uuid16(0xFFE1);
	public static final UUID REV_RATE = uuid16(0xFFE2);

	private static final int WHEEL_DATA_PRESENT = 0x01, CRANK_DATA_PRESENT = 0x02;

	private BluetoothGattService mRevService;

	public class CSCBinder extends LocalBinder {
		/** Sends the transmission rate to the sensor. */
		public void pushTransmissionRate() {
			if (mRevService != null) {
				write(mRevService.getCharacteristic(REV_RATE), new byte[] {getTransmissionRate()});
			}
		}
	}

	public abstract byte getTransmissionRate();

	public void onWheelMeasurementReceived(int wheelRevolutions, int lastWheelEventTime) {
	}

	public void onCrankMeasurementReceived(int crankRevolutions, int lastCrankEventTime) {
	}

	public void onRevMeasurementReceived(int fullRevolutionsInt, int fractionalRevolutions, int totalFractionalRevs, int cumulativeTime) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new CSCBinder();
	}

	@Override
	protected UUID getPrimaryServiceUUID() {
		return CSC_SERVICE;
	}

	@Override
	protected UUID getSecondaryServiceUUID() {
		return REV_SERVICE;
	}

	@Override
	protected void onServicesReady(BluetoothGatt gatt, boolean secondaryFound) {
		mRevService = secondaryFound ? gatt.getService(REV_SERVICE) : null;
		if (mRevService != null) {
			enableNotifications(gatt, mRevService.getCharacteristic(REV_MEASUREMENT));
			write(mRevService.getCharacteristic(REV_RATE), new byte[] {getTransmissionRate()});
		} else {
			enableNotifications(gatt, gatt.getService(CSC_SERVICE).getCharacteristic(CSC_MEASUREMENT));
		}
	}

	@Override
	protected void onCharacteristicNotified(BluetoothGattCharacteristic c) {
		if (CSC_MEASUREMENT.equals(c.getUuid())) {
			final int flags = c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
			int offset = 1;
			if ((flags & WHEEL_DATA_PRESENT) != 0) {
				final int revolutions = c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, offset);
				final int time = c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset + 4);
				offset += 6;
				onWheelMeasurementReceived(revolutions, time);
			}
			if ((flags & CRANK_DATA_PRESENT) != 0) {
				final int revolutions = c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
				final int time = c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset + 2);
				onCrankMeasurementReceived(revolutions, time);
			}
		} else if (REV_MEASUREMENT.equals(c.getUuid())) {
			onRevMeasurementReceived(c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0),
					c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2),
					c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3),
					c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 4));
		}
	}
}
