/*
 * Stand-in for the BLE angle sensor (a device that can't be had): its GATT side, the service
 * 0xFFF0 that takes commands on 0xFFF1 (a command byte and its arguments), notifies angle packets
 * on 0xFFF2 and answers on 0xFFF3 (the command byte, then its payload). Its wheel turns at the
 * speed set on it; between start and stop it sends an angle packet each period the app asks for,
 * and it answers its version, voltage, sensitivity, magnetic table and a magnetic calibration.
 */
package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

public class BleAngleSensor {

	/** Angle steps of one wheel revolution (the sensor's table length). */
	public static final int STEPS = 120;
	static final byte START = 35, STOP = 2, CALIBRATION_STARTED = 96, CALIBRATION_COMPLETE = 115;

	private final BluetoothGattService service = new BluetoothGattService(BleHeartRateStrap.uuid16(0xFFF0), BluetoothGattService.SERVICE_TYPE_PRIMARY);
	private final BluetoothGattCharacteristic command = new BluetoothGattCharacteristic(BleHeartRateStrap.uuid16(0xFFF1),
			BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
	private final BluetoothGattCharacteristic data = BleHeartRateStrap.notifying(0xFFF2), answer = BleHeartRateStrap.notifying(0xFFF3);
	private BluetoothGatt gatt;
	private BluetoothGattCallback phone;
	private volatile float revolutionsPerSecond;
	private volatile int rate;
	private volatile boolean streaming;
	private byte sensitivity = 4;

	public BleAngleSensor() {
		service.addCharacteristic(command);
		service.addCharacteristic(data);
		service.addCharacteristic(answer);
	}

	public BluetoothGattService getService() {
		return service;
	}

	public BluetoothGattCharacteristic[] getNotified() {
		return new BluetoothGattCharacteristic[] {data, answer};
	}

	/** The wheel's turning. */
	public void ride(float revolutionsPerSecond) {
		this.revolutionsPerSecond = revolutionsPerSecond;
	}

	/** The radio between the phone and the sensor: what the phone writes reaches the sensor, the rest goes on to the phone. */
	public BluetoothGattCallback link(BluetoothGatt gatt, final BluetoothGattCallback phone) {
		this.gatt = gatt;
		this.phone = phone;
		return new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				phone.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				phone.onServicesDiscovered(g, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				phone.onDescriptorWrite(g, d, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				byte[] written = c.getValue().clone();
				phone.onCharacteristicWrite(g, c, status);
				if (c == command) {
					command(written);
				}
			}
		};
	}

	private synchronized void command(byte[] c) {
		switch (c[0]) {
		case 'i':
			send(answer, "iVC-A 2.0".getBytes());
			break;
		case 'v':
			answer('v', 0x0E, 0x74);
			break;
		case 'o':
			answer('o', sensitivity);
			break;
		case 'u':
			sensitivity = c[1];
			break;
		case 'r':
			rate = ((c[1] & 0xFF) << 8) | (c[2] & 0xFF);
			break;
		case START:
			if (!streaming) {
				streaming = true;
				stream();
			}
			break;
		case STOP:
			streaming = false;
			break;
		case 's':
			answer('s', STEPS >> 8, STEPS);
			break;
		case 'T':
			table();
			break;
		case 'm':
			answer('m', CALIBRATION_STARTED);
			answer('m', CALIBRATION_COMPLETE);
			break;
		default:
			break;
		}
	}

	/** A circle of the earth's field, an entry a step. */
	private void table() {
		for (int i = 0; i < STEPS; i++) {
			int x = (int) (1000 * Math.cos(2 * Math.PI * i / STEPS)), y = (int) (1000 * Math.sin(2 * Math.PI * i / STEPS));
			answer('T', i, x >> 8, x, y >> 8, y, 0, 0);
		}
		answer('E');
	}

	private void answer(int... bytes) {
		byte[] b = new byte[bytes.length];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) bytes[i];
		}
		send(answer, b);
	}

	private void send(BluetoothGattCharacteristic c, byte[] value) {
		synchronized (c) {
			c.setValue(value);
			phone.onCharacteristicChanged(gatt, c);
		}
	}

	/** Sends an angle packet each period while streaming: angle, time, index, then the accelerometer's z. */
	private void stream() {
		Thread t = new Thread("BleAngleSensor data") {
			@Override
			public void run() {
				int index = 0;
				try {
					while (streaming) {
						int period = Math.max(rate, 10);
						Thread.sleep(period);
						int angle = Math.round(revolutionsPerSecond * STEPS * period / 1000f);
						send(data, new byte[] {(byte) angle, (byte) (angle >> 8), (byte) period, (byte) (period >> 8), (byte) index,
								(byte) (index++ >> 8), 0, 0, 0, 0, 0, 0, 0, 0, (byte) 1000, (byte) (1000 >> 8)});
					}
				} catch (InterruptedException e) {
					streaming = false;
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}
}
