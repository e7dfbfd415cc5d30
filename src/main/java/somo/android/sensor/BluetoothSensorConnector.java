package somo.android.sensor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

import somo.phone.btcom.connection.ConnectorProxy;

/**
 * Opens an RFCOMM link on a background thread and reports state through the Handler. State is 0
 * after stop or failure, 2 while connecting and 3 once connected.
 */
public class BluetoothSensorConnector implements SensorConnector {
	private static final String TAG = "BluetoothSensorConnector";

	// Member fields
	private final BluetoothAdapter mAdapter;
	private Handler mHandler;
	private ConnectThread mConnectThread;
	private int mState;

	// Serial port profile UUID
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private BluetoothConnectorProxy connector;

	/**
	 * Wraps a socket that ConnectThread has already connected, so openConnection has nothing to do
	 * and closeConnection ends the link.
	 */
	public static class BluetoothConnectorProxy implements ConnectorProxy {

		private final BluetoothSocket mSocket;

		public BluetoothConnectorProxy(BluetoothSocket socket) {
			mSocket = socket;
		}

		@Override
		public void openConnection() throws IOException {

		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			return mSocket.getOutputStream();
		}

		@Override
		public InputStream getInputStream() throws IOException {
			return mSocket.getInputStream();
		}

		@Override
		public void closeConnection() throws IOException {
			mSocket.close();
		}

	}

	/**
	 * Constructor. Prepares a new BluetoothConnector session.
	 * 
	 * @param handler
	 *            A Handler to send messages back to the UI Activity
	 */
	public BluetoothSensorConnector(Handler handler) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mState = STATE_NONE;
		mHandler = handler;
	}

	@Override
	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	/**
	 * Set the current state of the connection
	 * 
	 * @param state
	 *            An integer defining the current connection state
	 */
	private synchronized void setState(int state) {
		if (DEBUG) {
			Log.d(TAG, "setState() " + mState + " -> " + state);
		}
		mState = state;

		// Give the new state to the Handler so the UI Activity can update
		mHandler.obtainMessage(BluetoothSensor.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	/**
	 * Return the current connection state.
	 */
	@Override
	public synchronized int getState() {
		return mState;
	}

	/**
	 * Start a ConnectThread to connect to the device with the given address.
	 */
	@Override
	public synchronized void connect(String bluetoothDeviceAddress) {
		BluetoothDevice device = mAdapter.getRemoteDevice(bluetoothDeviceAddress);
		if (DEBUG) {
			Log.d(TAG, "connect to: " + device.getName() + "(" + device.getAddress() + ")");
		}

		// state 2: connecting
		if (mState == STATE_CONNECTING) {
			// Closing the pending socket makes its blocking connect() throw. That thread may then
			// post MESSAGE_FAILED_TO_CONNECT and state 0 around the state 2 set below.
			if (mConnectThread != null) {
				mConnectThread.cancel();
				mConnectThread = null;
			}
		}

		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
		setState(STATE_CONNECTING);
	}

	/**
	 * Wrap the connected socket in a connector proxy and notify the handler
	 * 
	 * @param socket
	 *            The BluetoothSocket on which the connection was made
	 * @param device
	 *            The BluetoothDevice that has been connected
	 */
	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		if (DEBUG) {
			Log.d(TAG, "connected");
		}

		// This proxy stays after stop() or a later failure. getConnector returns null only before
		// the first success.
		this.connector = new BluetoothConnectorProxy(socket);

		// Cancel the thread that completed the connection
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}

		// Send the name of the connected device back to the UI Activity
		Message msg = mHandler.obtainMessage(BluetoothSensor.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(BluetoothSensor.DEVICE_NAME, device.getName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);

		setState(STATE_CONNECTED);
	}

	/**
	 * Stop all threads
	 */
	@Override
	public synchronized void stop() {
		if (DEBUG) {
			Log.d(TAG, "stop");
		}

		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}

		setState(STATE_NONE);
	}

	/**
	 * Indicate that the connection attempt failed and notify the UI Activity.
	 */
	private void connectionFailed() {
		setState(STATE_NONE);
		if (DEBUG) {
			Log.d(TAG, "connectionFailed()");
		}

		// Send a failure message back to the Activity
		Message msg = mHandler.obtainMessage(BluetoothSensor.MESSAGE_FAILED_TO_CONNECT);
		Bundle bundle = new Bundle();
		bundle.putString(BluetoothSensor.TOAST, "Unable to connect device");
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * This thread runs while attempting to make an outgoing connection with a device. It runs
	 * straight through; the connection either succeeds or fails.
	 */
	private class ConnectThread extends Thread {
		private BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;

		public ConnectThread(BluetoothDevice device) {
			mmDevice = device;
			BluetoothSocket tmp = null;

			// Get a BluetoothSocket for a connection with the
			// given BluetoothDevice, preferring an insecure one
			try {
				// Reflection picks the insecure socket where the device class has
				// createInsecureRfcommSocketToServiceRecord, and falls back to the secure one when
				// it doesn't.
				Method m = device.getClass().getMethod("createInsecureRfcommSocketToServiceRecord",
						new Class[] { UUID.class });
				tmp = (BluetoothSocket) m.invoke(device, MY_UUID);
				Log.i(TAG, "created insecure socket");
			} catch (Exception e) {
				if (e instanceof NoSuchMethodException || e instanceof IllegalArgumentException
						|| e instanceof IllegalAccessException || e instanceof SecurityException) {
					Log.e(TAG, "no luck creating insecure socket, triyng secure one", e);
					try {
						tmp = device.createRfcommSocketToServiceRecord(MY_UUID);
					} catch (IOException ee) {
						Log.e(TAG, "create secure socket failed too", e);
					}
				} else {
					// Any other exception, such as an InvocationTargetException thrown by the call
					// itself, leaves mmSocket null.
					Log.e(TAG, "create insecure socket failed", e);
				}
			}

			mmSocket = tmp;
		}

		@Override
		public void run() {
			Log.i(TAG, "BEGIN mConnectThread");
			setName("ConnectThread");

			// Always cancel discovery because it will slow down a connection
			mAdapter.cancelDiscovery();

			// Make a connection to the BluetoothSocket
			try {
				// This is a blocking call and will only return on a
				// successful connection or an exception
				mmSocket.connect();
			} catch (Exception e) {
				Log.e(TAG, "Unable to connect socket", e);
				connectionFailed();
				// Close the socket
				try {
					mmSocket.close();
				} catch (Exception e2) {
					// also a socket that was never created
					Log.e(TAG, "unable to close() socket during connection failure", e2);
				}
				return;
			}

			// Reset the ConnectThread because we're done
			synchronized (BluetoothSensorConnector.this) {
				// Must be cleared before connected(). Otherwise connected() would cancel this
				// thread and close the very socket it is handing over.
				mConnectThread = null;
			}

			// Hand the connected socket over
			connected(mmSocket, mmDevice);
		}

		/**
		 * Closing the socket also aborts a connect() blocked in run(), which then reports the
		 * failure.
		 */
		public void cancel() {
			try {
				mmSocket.close();
			} catch (Exception e) {
				Log.e(TAG, "close() of connect socket failed", e);
			}
		}
	}

	@Override
	public BluetoothConnectorProxy getConnector() {
		// Null until the first connection completes.
		return connector;
	}
}
