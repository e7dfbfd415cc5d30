/*
 * Runs one GATT link per instance, either to the angle sensor or to the heart-rate strap, as the
 * heartRate flag selects. connect() opens the link, and the callback then discovers the service,
 * marks the link up, enables its notifications and reports to the caller's Handler and to the
 * connection handler. Every write to the device goes through one writer thread per instance, which
 * waits up to ANSWER_TIMEOUT for each write's completion callback before the next write starts.
 * Notified answers either go to the table and calibration listeners or are queued for ask(), which
 * blocks its caller until an answer with the matching first byte arrives.
 */
package com.vc.ble;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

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
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import ac.core.LifecycleManager;

import com.vc.ble.profile.BleProfileService;

import somo.common.Protocol;
import somo.common.data.DataProviderManager;
import somo.common.data.sensor.VersionData;
import somo.common.data.sensor.VoltageData;
import somo.common.data.sensor.XYStreamListener;
import somo.phone.btcom.connection.IServerConnectionHandlerListener;

/**
 * A BLE link: to the angle sensor (VA_INSTANCE) or to a heart-rate strap (HR_INSTANCE).
 * <p>
 * The angle sensor's service 0xFFF0 takes commands on 0xFFF1 (a command byte and its arguments)
 * and notifies data packets on 0xFFF2 (the 16-byte angle or magnet packets) and answers on 0xFFF3
 * (the command byte, then its payload). The strap's heart-rate measurements (0x180D/0x2A37) go to
 * a {@link BleHrmReading} of the heart-rate provider.
 * <p>
 * connect() reports to its handler: 0 connected, 1 terminated (arg1 the status), 2 restart.
 */
public class Connection {

	public static boolean DEBUG = false;
	private static final String TAG = "Connection";

	public static final UUID VA_SERVICE = BleProfileService.uuid16(0xFFF0);
	public static final UUID VA_COMMAND = BleProfileService.uuid16(0xFFF1);
	public static final UUID VA_DATA = BleProfileService.uuid16(0xFFF2);
	public static final UUID VA_ANSWER = BleProfileService.uuid16(0xFFF3);
	public static final UUID HR_SERVICE = BleProfileService.uuid16(0x180D);
	public static final UUID HR_MEASUREMENT = BleProfileService.uuid16(0x2A37);

	/** Commands of the angle sensor. */
	public static final byte CMD_STOP = 2, CMD_START = 35, CMD_RATE = 'r', CMD_ACC_RATE = 'a', CMD_SENSITIVITY = 'u',
			CMD_READ_SENSITIVITY = 'o', CMD_VERSION = 'i', CMD_VOLTAGE = 'v', CMD_TABLE_SIZE = 's', CMD_TABLE = 'T',
			CMD_CALIBRATE = 'm', CMD_MAGNET_STREAM = 'f', ANSWER_TABLE_END = 'E';
	/**
	 * Milliseconds used both for how long ask() waits for an answer and for how long the writer
	 * thread waits for a write to complete.
	 */
	static final long ANSWER_TIMEOUT = 3000;

	public static final Connection VA_INSTANCE = new Connection(false);
	public static final Connection HR_INSTANCE = new Connection(true);

	/**
	 * Chooses the service looked up in onServicesDiscovered and the notifications enabled there;
	 * it is fixed for the life of the instance.
	 */
	private final boolean heartRate;
	private BluetoothGatt mGatt;
	private Handler mHandler;
	/**
	 * True only between a service discovery that found the service and the next disconnect or
	 * close(); send() skips its write while it is false.
	 */
	private volatile boolean mConnected;
	private IServerConnectionHandlerListener mConnectionHandler;
	private volatile AngleListener mAngleListener;
	private volatile CalibrationListener mCalibrationListener;
	private volatile TableListener mTableListener;
	/**
	 * Holds answers that answer() does not hand to a listener, where they wait for ask(); each
	 * ask() clears it first.
	 */
	private final BlockingQueue<byte[]> mAnswers = new LinkedBlockingQueue<byte[]>();
	/**
	 * Starts with no permits. The write callbacks each release one, and the writer thread takes it
	 * to learn that a write or descriptor write finished.
	 */
	private final Semaphore mWriteDone = new Semaphore(0);
	/**
	 * Created by the first connect() that finds the adapter enabled and reused by later connects;
	 * until then send() drops every command.
	 */
	private Handler mWriter;

	private Connection(boolean heartRate) {
		this.heartRate = heartRate;
	}

	public synchronized void connect(String address, Handler handler) {
		mHandler = handler;
		final Context ctx = LifecycleManager.applicationContext;
		final BluetoothManager manager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
		final BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
		// A missing or disabled adapter reports message 1 with GATT_FAILURE and never starts the
		// writer thread.
		if (adapter == null || !adapter.isEnabled()) {
			report(1, BluetoothGatt.GATT_FAILURE);
			return;
		}
		if (mWriter == null) {
			HandlerThread t = new HandlerThread("Connection-" + (heartRate ? "HR" : "VA"));
			t.start();
			mWriter = new Handler(t.getLooper());
		}
		final BluetoothDevice device = adapter.getRemoteDevice(address);
		// autoConnect is false, which asks for a direct connection; the result arrives in
		// mCallback's onConnectionStateChange.
		mGatt = device.connectGatt(ctx, false, mCallback);
	}

	/**
	 * Sends what, with arg as arg1, to the Handler of the last connect(); before the first
	 * connect() nothing is sent.
	 */
	private void report(int what, int arg) {
		final Handler h = mHandler;
		if (h != null) {
			h.obtainMessage(what, arg, 0).sendToTarget();
		}
	}

	public synchronized void disconnect() {
		if (mGatt != null) {
			mGatt.disconnect();
		}
	}

	public synchronized void close() {
		// Cleared first so that tasks still queued on the writer thread find the link down and
		// skip their write.
		mConnected = false;
		if (mGatt != null) {
			mGatt.close();
			mGatt = null;
		}
		// The angle listener is detached before onStop(), so notifications that arrive meanwhile
		// are not handed to a listener being stopped.
		AngleListener l = mAngleListener;
		mAngleListener = null;
		if (l != null) {
			l.onStop();
		}
	}

	public boolean checkConnectionStatus() {
		return mConnected;
	}

	/** The proxy told of opening and closing; told at once when the link is already open. */
	public void setConnectionHandler(IServerConnectionHandlerListener handler) {
		mConnectionHandler = handler;
		if (mConnected && handler != null) {
			handler.handleOpen();
		}
	}

	public void setAngleListener(AngleListener listener) {
		mAngleListener = listener;
	}

	public AngleListener getAngleListener() {
		return mAngleListener;
	}

	public void sendCommand(byte command) {
		send(new byte[] {command});
	}

	/** The period of the data packets in ms. */
	public void setDataRate(int ms) {
		// The period goes out big-endian in two bytes: 1000 ms gives {'r', 0x03, 0xE8}. Values
		// above 65535 keep only their low 16 bits.
		send(new byte[] {CMD_RATE, (byte) (ms >> 8), (byte) ms});
	}

	public void setAccelerometerRate(int rate) {
		// Only the low 8 bits of the rate are sent.
		send(new byte[] {CMD_ACC_RATE, (byte) rate});
	}

	public void setSensitivity(int value) {
		send(new byte[] {CMD_SENSITIVITY, (byte) value});
	}

	public int readSensitivity() {
		byte[] a = ask(new byte[] {CMD_READ_SENSITIVITY});
		// Returns byte 1 of the answer, sign-extended, or -1 when no answer came in time.
		return a == null ? -1 : a[1];
	}

	public VersionData readVersion() {
		byte[] a = ask(new byte[] {CMD_VERSION});
		if (a == null) {
			return null;
		}
		VersionData v = new VersionData();
		// The version text is bytes 1 to the end of the answer, decoded with the platform's
		// default charset.
		v.setVersion(new String(a, 1, a.length - 1));
		return v;
	}

	public VoltageData readVoltage() {
		byte[] a = ask(new byte[] {CMD_VOLTAGE});
		if (a == null) {
			return null;
		}
		VoltageData v = new VoltageData();
		// Bytes 1 and 2 form an unsigned big-endian value, so 0x01 and 0x2C give 300.
		v.setVoltage(((a[1] & 0xFF) << 8) | (a[2] & 0xFF));
		return v;
	}

	/** Reads the length of the magnetic table into Protocol. */
	public void readTableSize() {
		byte[] a = ask(new byte[] {CMD_TABLE_SIZE});
		if (a != null) {
			// Decoded like the voltage; when no answer arrives, the table length in Protocol stays
			// unchanged.
			Protocol.setTableLength(((a[1] & 0xFF) << 8) | (a[2] & 0xFF));
		}
	}

	/** Reads the magnetic table; its entries and end go to the listener. */
	public void obtainMagneticTable(TableListener listener) {
		// The old table is invalidated and the listener is set before the command goes out, so the
		// entries that come back find both ready.
		Protocol.invalidateCalibrationTable();
		mTableListener = listener;
		listener.onStart();
		send(new byte[] {CMD_TABLE});
	}

	/** Runs the magnetic calibration; its progress and result go to the listener. */
	public void calibrateSensor(CalibrationListener listener) {
		// The listener is set before the command is sent, so the first progress answer already
		// finds it.
		mCalibrationListener = listener;
		listener.onStart();
		send(new byte[] {CMD_CALIBRATE});
	}

	/** Streams the magnet values into the stream listener through a pipe. */
	public void startMagneticStreaming(XYStreamListener listener) {
		try {
			// The PipedMagneticListener constructor can throw IOException; streaming then does not
			// start and the current angle listener stays.
			PipedMagneticListener piped = new PipedMagneticListener(listener);
			piped.onStart();
			// Replaces any current angle listener without stopping it; from here on the VA_DATA
			// packets go into the pipe.
			mAngleListener = piped;
			send(new byte[] {CMD_MAGNET_STREAM});
		} catch (IOException e) {
			Log.e(TAG, "startMagneticStreaming", e);
		}
	}

	public void stopMagneticStreaming() {
		// The stop command is only queued, so packets that arrive before it takes effect find no
		// listener and are dropped.
		sendCommand(CMD_STOP);
		AngleListener l = mAngleListener;
		mAngleListener = null;
		if (l != null) {
			l.onStop();
		}
	}

	/** Sends a command and waits for its answer; null after the time-out. */
	private byte[] ask(byte[] command) {
		// Discards stale answers to earlier commands so they cannot be taken as this command's
		// answer.
		mAnswers.clear();
		send(command);
		try {
			// A single deadline covers the whole wait, so each answer for another command is
			// discarded and the remaining time shrinks. Math.max keeps the poll timeout at 1 ms or
			// more, so once the deadline has passed, a poll on an empty queue returns null and
			// ends the loop.
			long end = System.currentTimeMillis() + ANSWER_TIMEOUT;
			byte[] a;
			while ((a = mAnswers.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
				// An answer matches when its first byte is the command byte; for example, the
				// answer to CMD_VOLTAGE starts with 'v'.
				if (a.length > 0 && a[0] == command[0]) {
					return a;
				}
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag and returns null, as on a time-out.
			Thread.currentThread().interrupt();
		}
		return null;
	}

	/** Writes commands one at a time, each after the last was written. */
	private void send(final byte[] command) {
		final Handler writer = mWriter;
		if (writer == null) {
			return;
		}
		// Posting onto the single writer thread keeps commands in call order, with one GATT write
		// running at a time.
		writer.post(new Runnable() {
			@Override
			public void run() {
				BluetoothGatt gatt = mGatt;
				// The service and characteristic are looked up when the task runs, so a link lost
				// or closed after the post drops the command.
				BluetoothGattService s = gatt == null || !mConnected ? null : gatt.getService(VA_SERVICE);
				BluetoothGattCharacteristic c = s == null ? null : s.getCharacteristic(VA_COMMAND);
				if (c == null) {
					return;
				}
				// Discards permits left by earlier completions, such as a callback that came after
				// its wait had timed out, so this wait ends only on a later callback.
				mWriteDone.drainPermits();
				c.setValue(command);
				// When writeCharacteristic returns false no callback will come, so the thread
				// moves on at once. Otherwise it waits for onCharacteristicWrite or for
				// ANSWER_TIMEOUT.
				if (gatt.writeCharacteristic(c)) {
					try {
						mWriteDone.tryAcquire(ANSWER_TIMEOUT, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			}
		});
	}

	/**
	 * Queued on the writer thread like send(), so the descriptor writes run one after another and
	 * ahead of any command sent later.
	 */
	private void enable(final BluetoothGatt gatt, final BluetoothGattCharacteristic c) {
		if (c == null) {
			return;
		}
		mWriter.post(new Runnable() {
			@Override
			public void run() {
				// Local notification is turned on even when the characteristic has no client
				// configuration descriptor; only the descriptor write is then skipped.
				gatt.setCharacteristicNotification(c, true);
				BluetoothGattDescriptor d = c.getDescriptor(BleProfileService.CLIENT_CONFIG);
				if (d != null) {
					mWriteDone.drainPermits();
					d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					if (gatt.writeDescriptor(d)) {
						try {
							mWriteDone.tryAcquire(ANSWER_TIMEOUT, TimeUnit.MILLISECONDS);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
					}
				}
			}
		});
	}

	/**
	 * Runs on the GATT callback thread for each VA_ANSWER notification, and
	 * onCharacteristicChanged never passes an empty array.
	 */
	private void answer(byte[] a) {
		switch (a[0]) {
		case CMD_TABLE:
			TableListener t = mTableListener;
			// A table entry holds the index as unsigned byte 1, then x, y and z as signed
			// big-endian 16-bit values, so FF 38 gives -200. Entries shorter than 8 bytes are
			// ignored.
			if (t != null && a.length >= 8) {
				t.onEntry(a[1] & 0xFF, (short) (((a[2] & 0xFF) << 8) | (a[3] & 0xFF)), (short) (((a[4] & 0xFF) << 8) | (a[5] & 0xFF)),
						(short) (((a[6] & 0xFF) << 8) | (a[7] & 0xFF)));
			}
			break;
		// The end marker detaches the listener before onFinish() is called.
		case ANSWER_TABLE_END:
			TableListener done = mTableListener;
			mTableListener = null;
			if (done != null) {
				done.onFinish();
			}
			break;
		case CMD_CALIBRATE:
			final CalibrationListener cl = mCalibrationListener;
			if (cl == null || a.length < 2) {
				break;
			}
			// Completion and the four failure codes end the calibration and detach the listener;
			// any other code is progress and goes to onUpdate().
			if (a[1] == CalibrationListener.INFO_CALIBRATION_COMPLETE) {
				mCalibrationListener = null;
				// the new table's size is asked for off this callback thread, which brings its answer
				new Thread() {
					@Override
					public void run() {
						readTableSize();
						cl.onFinish();
					}
				}.start();
			} else if (a[1] == CalibrationListener.INFO_CALIBRATION_FAILED || a[1] == CalibrationListener.INFO_CALIBRATION_FAILED_BAD_CURVE
					|| a[1] == CalibrationListener.INFO_CALIBRATION_FAILED_SMALL_RANGE || a[1] == CalibrationListener.INFO_CALIBRATION_FAILED_SMALL_TABLE) {
				mCalibrationListener = null;
				// The second argument is byte 2 when the answer has one, and 0 otherwise.
				cl.onFail(a[1], a.length > 2 ? a[2] : 0);
			} else {
				cl.onUpdate(a[1]);
			}
			break;
		default:
			// Every other answer, including answers to commands no one asked about, waits in the
			// queue until the next ask() clears it.
			mAnswers.offer(a);
			break;
		}
	}

	private final BluetoothGattCallback mCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				// mConnected stays false until onServicesDiscovered finds the service.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// handleClose() goes out only if the link had been reported open, but report(1,
				// status) goes out on every disconnect.
				final boolean was = mConnected;
				mConnected = false;
				report(1, status);
				IServerConnectionHandlerListener h = mConnectionHandler;
				if (was && h != null) {
					h.handleClose((byte) 1);
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattService s = gatt.getService(heartRate ? HR_SERVICE : VA_SERVICE);
			if (s == null) {
				// A device without the expected service is reported as failed and dropped, and the
				// disconnect that follows reports message 1 a second time through
				// onConnectionStateChange.
				report(1, BluetoothGatt.GATT_FAILURE);
				gatt.disconnect();
				return;
			}
			// Set before enable() posts its tasks, so those tasks and any command sent after
			// report(0) find the link up.
			mConnected = true;
			if (heartRate) {
				enable(gatt, s.getCharacteristic(HR_MEASUREMENT));
			} else {
				enable(gatt, s.getCharacteristic(VA_DATA));
				enable(gatt, s.getCharacteristic(VA_ANSWER));
			}
			// This report can arrive while the descriptor writes are still queued, so the first
			// commands sent wait behind them on the writer thread.
			report(0, 0);
			IServerConnectionHandlerListener h = mConnectionHandler;
			if (h != null) {
				h.handleOpen();
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			// Released whatever the status, so a failed write ends the wait just as a successful
			// one does.
			mWriteDone.release();
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
			mWriteDone.release();
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
			final byte[] value = c.getValue();
			if (value == null || value.length == 0) {
				return;
			}
			if (HR_MEASUREMENT.equals(c.getUuid())) {
				DataProviderManager mgr = LifecycleManager.INSTANCE.getDataProviderManager();
				// Heart-rate data is dropped unless both the manager and its provider 4 exist;
				// each notification builds a new reading.
				if (mgr != null && mgr.getProvider(4) != null) {
					BleHrmReading reading = new BleHrmReading();
					reading.parseData(value);
					mgr.dataUpdated(mgr.getProvider(4), reading);
				}
			} else if (VA_DATA.equals(c.getUuid())) {
				AngleListener l = mAngleListener;
				if (l != null) {
					// Each listener gets its own copy of the bytes, independent of the array
					// returned by getValue.
					l.onAngleInput(value.clone());
				}
			} else if (VA_ANSWER.equals(c.getUuid())) {
				answer(value.clone());
			}
		}
	};
}
