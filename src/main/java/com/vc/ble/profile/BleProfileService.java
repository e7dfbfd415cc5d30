/*
 * Runs one BLE sensor connection as an Android service that subclasses specialize. onStartCommand
 * connects to the address in the intent, and the GATT callback then broadcasts the state and
 * discovers services. When the primary service is present, it queues reads of device information
 * and battery level, after which the subclass's onServicesReady queues its own operations. All
 * reads and writes pass through one operation queue, which starts the next only when the previous
 * one's callback arrives or its start fails. Results go out as local broadcasts, and notifications
 * go to onCharacteristicNotified.
 */
package com.vc.ble.profile;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import somo.common.ApplConfig;

/**
 * A GATT profile of one BLE sensor, run as a started service: it connects to the device of the
 * start intent, discovers its services, reads its battery level and device information, lets the
 * subclass enable its notifications, and reports everything as local broadcasts.
 */
public abstract class BleProfileService extends Service {

	private static final String TAG = "BleProfileService";
	private static final String P = "no.nordicsemi.android.nrftoolbox.";
	public static final String BROADCAST_CONNECTION_STATE = P + "BROADCAST_CONNECTION_STATE";
	public static final String BROADCAST_SERVICES_DISCOVERED = P + "BROADCAST_SERVICES_DISCOVERED";
	public static final String BROADCAST_BOND_STATE = P + "BROADCAST_BOND_STATE";
	public static final String BROADCAST_BATTERY_LEVEL = P + "BROADCAST_BATTERY_LEVEL";
	public static final String BROADCAST_SENSOR_VERSION = P + "BROADCAST_SENSOR_VERSION";
	public static final String BROADCAST_ERROR = P + "BROADCAST_ERROR";
	public static final String EXTRA_DEVICE_ADDRESS = P + "EXTRA_DEVICE_ADDRESS";
	public static final String EXTRA_DEVICE_NAME = P + "EXTRA_DEVICE_NAME";
	public static final String EXTRA_DEVICE_TYPE = P + "EXTRA_DEVICE_TYPE";
	public static final String EXTRA_DEVICE_MODE = P + "EXTRA_DEVICE_MODE";
	public static final String EXTRA_DEVICE_REV = P + "EXTRA_DEVICE_REV";
	public static final String EXTRA_EVENT_ISSUER = P + "EXTRA_EVENT_ISSUER";
	public static final String EXTRA_CONNECTION_STATE = P + "EXTRA_CONNECTION_STATE";
	public static final String EXTRA_SERVICE_PRIMARY = P + "EXTRA_SERVICE_PRIMARY";
	public static final String EXTRA_SERVICE_SECONDARY = P + "EXTRA_SERVICE_SECONDARY";
	public static final String EXTRA_BATTERY_LEVEL = P + "EXTRA_BATTERY_LEVEL";
	public static final String EXTRA_SENSOR_VERSION = P + "EXTRA_SENSOR_VERSION";
	public static final String EXTRA_ERROR_MESSAGE = P + "EXTRA_ERROR_MESSAGE";
	public static final String EXTRA_ERROR_CODE = P + "EXTRA_ERROR_CODE";

	/**
	 * These values are broadcast as EXTRA_CONNECTION_STATE; link loss is a disconnect that
	 * disconnect() did not ask for.
	 */
	public static final int STATE_LINK_LOSS = -1, STATE_DISCONNECTED = 0, STATE_CONNECTED = 1, STATE_DISCONNECTING = 3;

	public static final UUID BATTERY_SERVICE = uuid16(0x180F);
	public static final UUID BATTERY_LEVEL = uuid16(0x2A19);
	public static final UUID CLIENT_CONFIG = uuid16(0x2902);

	private BluetoothGatt mGatt;
	private String mDeviceAddress;
	private String mDeviceName;
	private String mDeviceVersion;
	/**
	 * Taken from EXTRA_DEVICE_MODE of the start intent and only echoed back in the state
	 * broadcasts.
	 */
	private boolean mDfuMode;
	private volatile boolean mConnected;
	/**
	 * Set by disconnect() and cleared by each new connection. It decides between
	 * STATE_DISCONNECTED and STATE_LINK_LOSS, and whether the GATT is closed on disconnect.
	 */
	private boolean mUserDisconnect;
	/**
	 * True when discovery found the secondary service.
	 */
	private boolean mRevProfile;
	/**
	 * Holds the device information characteristics read so far, keyed by UUID, in arrival order.
	 */
	private final Map<UUID, BluetoothGattCharacteristic> mDeviceInformation = new LinkedHashMap<UUID, BluetoothGattCharacteristic>();
	/** GATT allows one operation at a time: the next starts when the last completes. */
	private final LinkedList<Runnable> mOperations = new LinkedList<Runnable>();
	/**
	 * True from the moment an operation is taken from the queue until a completion finds the queue
	 * empty; it is guarded by this object's lock.
	 */
	private boolean mOperationRunning;

	public static UUID uuid16(int id) {
		// Expands a 16-bit id into the Bluetooth base UUID, so 0x180F gives
		// 0000180f-0000-1000-8000-00805f9b34fb.
		return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
	}

	/** Broadcasts a connection state of a device. */
	public static void sendConnectionState(Context context, int state, String address, String name, String issuer) {
		final Intent intent = new Intent(BROADCAST_CONNECTION_STATE);
		intent.putExtra(EXTRA_CONNECTION_STATE, state);
		intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
		intent.putExtra(EXTRA_DEVICE_NAME, name);
		intent.putExtra(EXTRA_EVENT_ISSUER, issuer);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public class LocalBinder extends Binder {
		public String getDeviceName() {
			return mDeviceName;
		}

		public String getDeviceAddress() {
			return mDeviceAddress;
		}

		public boolean isConnected() {
			return mConnected;
		}

		public void disconnect(String issuer) {
			BleProfileService.this.disconnect(issuer);
		}

		public void readBatteryLevel() {
			BleProfileService.this.readBatteryLevel();
		}

		public Map<UUID, BluetoothGattCharacteristic> getDeviceInformation() {
			// Returns the live map, which later reads keep filling.
			return mDeviceInformation;
		}

		public String getDeviceVersion() {
			return mDeviceVersion;
		}

		public String getDeviceType() {
			return BleProfileService.this.getDeviceType();
		}

		public boolean isRevProfile() {
			return mRevProfile;
		}
	}

	/** The device type key under which the sensor's address is stored. */
	public abstract String getDeviceType();

	/** The service the device must have. */
	protected abstract UUID getPrimaryServiceUUID();

	/** A service the device may have besides, or null. */
	protected UUID getSecondaryServiceUUID() {
		return null;
	}

	/** Enables the notifications of the profile, once the services are known. */
	protected abstract void onServicesReady(BluetoothGatt gatt, boolean secondaryFound);

	protected abstract void onCharacteristicNotified(BluetoothGattCharacteristic characteristic);

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or one without an address does nothing, and a start for the address
		// already connected keeps the current link.
		final String address = intent == null ? null : intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
		if (address == null || (address.equals(mDeviceAddress) && mGatt != null)) {
			return START_NOT_STICKY;
		}
		mDfuMode = intent.getBooleanExtra(EXTRA_DEVICE_MODE, false);
		final BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		final BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
		if (adapter == null) {
			sendError("Bluetooth not available", 0);
			return START_NOT_STICKY;
		}
		// A link to another address is closed before the new one opens, and no state is broadcast
		// for the closed link.
		if (mGatt != null) {
			mGatt.close();
		}
		mDeviceAddress = address;
		mUserDisconnect = false;
		final BluetoothDevice device = adapter.getRemoteDevice(address);
		mDeviceName = device.getName();
		mGatt = device.connectGatt(this, false, mGattCallback);
		// Asks the system to restart the service with this same intent if it is killed.
		return START_REDELIVER_INTENT;
	}

	protected String getDeviceName() {
		return mDeviceName;
	}

	protected String getDeviceAddress() {
		return mDeviceAddress;
	}

	protected boolean isRevProfile() {
		return mRevProfile;
	}

	/** Called when the link is up. */
	public void onDeviceConnected() {
	}

	protected void disconnect(String issuer) {
		mUserDisconnect = true;
		sendConnectionState(this, STATE_DISCONNECTING, mDeviceAddress, mDeviceName, issuer);
		if (mGatt != null) {
			// A connected link is disconnected now and closed later in onConnectionStateChange; a
			// link that is not connected is closed at once, which also stops the service.
			if (mConnected) {
				mGatt.disconnect();
			} else {
				closeGatt();
			}
		}
	}

	private void closeGatt() {
		if (mGatt != null) {
			mGatt.close();
			mGatt = null;
		}
		mConnected = false;
		// Stops the service; onDestroy then finds mGatt already null.
		stopSelf();
	}

	protected void readBatteryLevel() {
		final BluetoothGatt gatt = mGatt;
		final BluetoothGattService battery = gatt == null ? null : gatt.getService(BATTERY_SERVICE);
		if (battery != null && battery.getCharacteristic(BATTERY_LEVEL) != null) {
			// The read's completion arrives in onCharacteristicRead, which advances the queue; a
			// read that cannot start advances the queue here instead.
			enqueue(new Runnable() {
				@Override
				public void run() {
					if (!gatt.readCharacteristic(battery.getCharacteristic(BATTERY_LEVEL))) {
						nextOperation();
					}
				}
			});
		}
	}

	/** Writes a characteristic in turn with the other operations. */
	protected void write(final BluetoothGattCharacteristic characteristic, final byte[] value) {
		// The GATT object is captured when the write is queued, so a write queued before a
		// reconnect still targets the old GATT object.
		final BluetoothGatt gatt = mGatt;
		if (gatt == null || characteristic == null) {
			return;
		}
		enqueue(new Runnable() {
			@Override
			public void run() {
				characteristic.setValue(value);
				if (!gatt.writeCharacteristic(characteristic)) {
					nextOperation();
				}
			}
		});
	}

	/** Turns on the notifications of a characteristic, here and on the device. */
	protected void enableNotifications(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
		if (characteristic == null) {
			return;
		}
		enqueue(new Runnable() {
			@Override
			public void run() {
				gatt.setCharacteristicNotification(characteristic, true);
				BluetoothGattDescriptor d = characteristic.getDescriptor(CLIENT_CONFIG);
				// Without the configuration descriptor only local notification is on, and the
				// queue moves on at once.
				if (d == null) {
					nextOperation();
					return;
				}
				d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				if (!gatt.writeDescriptor(d)) {
					nextOperation();
				}
			}
		});
	}

	/**
	 * Starts the operation at once when the queue is idle; otherwise it runs after the operations
	 * before it complete.
	 */
	private synchronized void enqueue(Runnable op) {
		mOperations.add(op);
		if (!mOperationRunning) {
			nextOperation();
		}
	}

	/**
	 * The operation runs outside the lock, so a GATT callback on another thread can enqueue
	 * meanwhile. An operation whose start fails calls back in here, so a run of failing operations
	 * recurses.
	 */
	private void nextOperation() {
		Runnable op;
		synchronized (this) {
			op = mOperations.poll();
			// With an empty queue the flag drops to false, so the next enqueue() starts its
			// operation right away.
			mOperationRunning = op != null;
		}
		if (op != null) {
			op.run();
		}
	}

	private void sendError(String message, int code) {
		final Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_ERROR_CODE, code);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void sendState(int state) {
		final Intent intent = new Intent(BROADCAST_CONNECTION_STATE);
		intent.putExtra(EXTRA_CONNECTION_STATE, state);
		intent.putExtra(EXTRA_DEVICE_ADDRESS, mDeviceAddress);
		intent.putExtra(EXTRA_DEVICE_TYPE, getDeviceType());
		intent.putExtra(EXTRA_DEVICE_NAME, mDeviceName);
		intent.putExtra(EXTRA_DEVICE_MODE, mDfuMode);
		// The issuer is the user after disconnect() and the device otherwise, including on link
		// loss.
		intent.putExtra(EXTRA_EVENT_ISSUER, mUserDisconnect ? "ACTION_ISSUER_USER" : "ACTION_ISSUER_DEVICE");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void sendVersion() {
		Map<String, String> props = new HashMap<String, String>();
		props.put("COMPOSITE_VERSION", mDeviceVersion);
		// The firmware version is also stored globally under the device address as
		// COMPOSITE_VERSION, replacing any earlier properties for that address.
		ApplConfig.sensorProperties.put(mDeviceAddress, props);
		final Intent intent = new Intent(BROADCAST_SENSOR_VERSION);
		intent.putExtra(EXTRA_SENSOR_VERSION, mDeviceVersion);
		intent.putExtra(EXTRA_DEVICE_ADDRESS, mDeviceAddress);
		intent.putExtra(EXTRA_DEVICE_TYPE, getDeviceType());
		intent.putExtra(EXTRA_DEVICE_NAME, mDeviceName);
		intent.putExtra(EXTRA_DEVICE_REV, mRevProfile);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				// Set before services are discovered, so isConnected() is already true while
				// discovery and the reads still run.
				mConnected = true;
				if (gatt.getDevice().getName() != null) {
					mDeviceName = gatt.getDevice().getName();
				}
				onDeviceConnected();
				sendState(STATE_CONNECTED);
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				mConnected = false;
				synchronized (BleProfileService.this) {
					// Pending operations would wait for completions that will not come, so the
					// queue is emptied and marked idle for the next connection.
					mOperations.clear();
					mOperationRunning = false;
				}
				sendState(mUserDisconnect ? STATE_DISCONNECTED : STATE_LINK_LOSS);
				// On link loss the GATT stays open and the service keeps running.
				if (mUserDisconnect) {
					closeGatt();
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			final boolean primary = gatt.getService(getPrimaryServiceUUID()) != null;
			final boolean secondary = getSecondaryServiceUUID() != null && gatt.getService(getSecondaryServiceUUID()) != null;
			mRevProfile = secondary;
			final Intent intent = new Intent(BROADCAST_SERVICES_DISCOVERED);
			intent.putExtra(EXTRA_SERVICE_PRIMARY, primary);
			intent.putExtra(EXTRA_SERVICE_SECONDARY, secondary);
			intent.putExtra(EXTRA_DEVICE_ADDRESS, mDeviceAddress);
			LocalBroadcastManager.getInstance(BleProfileService.this).sendBroadcast(intent);
			// The discovery result is broadcast even when the primary service is missing; in that
			// case nothing is read or enabled.
			if (!primary) {
				return;
			}
			BluetoothGattService dis = gatt.getService(DeviceInformationProfile.DIS_SERVICE_UUID);
			if (dis != null) {
				// Each DIS characteristic is queued for a read, and the battery read and the
				// subclass's operations are queued after them, so they run in that order.
				for (final BluetoothGattCharacteristic c : dis.getCharacteristics()) {
					final BluetoothGatt g = gatt;
					enqueue(new Runnable() {
						@Override
						public void run() {
							if (!g.readCharacteristic(c)) {
								nextOperation();
							}
						}
					});
				}
			}
			readBatteryLevel();
			onServicesReady(gatt, secondary);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (BATTERY_LEVEL.equals(c.getUuid())) {
					final Intent intent = new Intent(BROADCAST_BATTERY_LEVEL);
					intent.putExtra(EXTRA_BATTERY_LEVEL, c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
					LocalBroadcastManager.getInstance(BleProfileService.this).sendBroadcast(intent);
				} else if (!"unknown".equals(DeviceInformationProfile.lookup(c.getUuid()))) {
					mDeviceInformation.put(c.getUuid(), c);
					if (DeviceInformationProfile.DIS_FIRMWARE.equals(c.getUuid())) {
						// The firmware string, read from offset 0, becomes the version and is
						// broadcast.
						mDeviceVersion = c.getStringValue(0);
						sendVersion();
					}
				}
			} else {
				Log.w(TAG, "read of " + c.getUuid() + " failed: " + status);
			}
			// The queue advances after every read, whether it succeeded or not.
			nextOperation();
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			// Advances whatever the status, so a failed write does not stall the queue.
			nextOperation();
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
			nextOperation();
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
			// Notifications bypass the queue and go straight to the subclass on the callback
			// thread.
			onCharacteristicNotified(c);
		}
	};

	@Override
	public void onDestroy() {
		// Closes a link still open here, such as one kept after a link loss.
		if (mGatt != null) {
			mGatt.close();
			mGatt = null;
		}
		super.onDestroy();
	}
}
