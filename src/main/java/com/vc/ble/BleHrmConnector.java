/*
 * Keeps one heart-rate monitor link over the shared HR connection. start reads the configured
 * address and connects, a private handler turns connection events into state changes, and stop
 * tears the link down and sets the heart rate in Protocol to zero. Each state change made through
 * setState is also posted, if a handler was given by setHandler, as MESSAGE_STATE_CHANGE with the
 * new state in arg1. A failure with no outside handler, and message 2, both lead to a
 * stop-then-start restart.
 */
package com.vc.ble;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import somo.android.sensor.BluetoothSensor;
import somo.android.sensor.SensorConnector;
import somo.android.sensor.hrm.HrmConnector;
import somo.common.ApplConfig;
import somo.common.Protocol;
import somo.common.data.DataProviderObserver;

public class BleHrmConnector extends HrmConnector implements SensorConnector {

	private static final String TAG = "BleHrmConnector";
	private int mState;
	private Handler mHandler;
	private Connection mConnector;
	/**
	 * Set by stop and cleared by start. While it is true, restart does nothing, so a shutdown the
	 * caller asked for is not undone by a late connection event.
	 */
	private boolean disconnecting;

	public BleHrmConnector(DataProviderObserver dataListener) {
		super(dataListener);
	}

	@Override
	public void init() {
		data = new BleHrmReading();
		addDataBean(data);
		Log.d(TAG, "created");
	}

	@Override
	public boolean isConnected() {
		return mState == STATE_CONNECTED;
	}

	@Override
	public boolean isTimedOut() {
		return false;
	}

	@Override
	public void providerFailed() {
		Log.d(TAG, "providerFailed()...");
		Protocol.setHeartRate(0);
	}

	@Override
	public void start() {
		this.disconnecting = false;
		String deviceAddress = ApplConfig.getHrmAddress();
		if (DEBUG)
			Log.d(TAG, "start(): starting HRM connection to " + deviceAddress);
		if (deviceAddress == null) {
			if (DEBUG)
				Log.e(TAG, "start(): HRM is not set");
		} else {
			this.connect(deviceAddress);
		}
	}

	private synchronized void setState(int state) {
		if (DEBUG)
			Log.d(TAG, "setState() " + mState + " -> " + state);
		mState = state;
		if (mHandler != null) {
			mHandler.obtainMessage(BluetoothSensor.MESSAGE_STATE_CHANGE,
					state, -1).sendToTarget();
		}

	}

	@Override
	public void stop() {
		this.disconnecting = true;
		if (mConnector != null) {
			mConnector.disconnect();
			mConnector.close();
		}
		setState(STATE_NONE);
		Protocol.setHeartRate(0);
	}

	@Override
	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	@Override
	public int getState() {
		return mState;
	}

	private void restart() {
		Log.d(TAG, "Restarting HRM connection");
		if (!disconnecting) {
			// Set directly, with no state message; stop then posts STATE_NONE and start posts
			// STATE_CONNECTING again.
			mState = STATE_CONNECTING;
			stop();
			start();
		}
	}

	@Override
	public void connect(String deviceAddress) {
		mConnector = Connection.HR_INSTANCE;
		setState(STATE_CONNECTING);
		mConnector.connect(deviceAddress, mConnectionHandler);
	}

	/**
	 * The Handler that gets information back from the Connection
	 */
	private final Handler mConnectionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG,
					"handleMessage(): " + msg.what + " state :"
							+ BleHrmConnector.this.getState());
			// Message codes from the connection. 0 moves a connecting link to connected and is
			// ignored in any other state; 1 is a failed attempt; 2 leads to a restart.
			switch (msg.what) {
			case 0:
				// connecting -> connected
				if (BleHrmConnector.this.getState() == STATE_CONNECTING) {
					BleHrmConnector.this.setState(STATE_CONNECTED);
				}
				break;
			case 1:
				if (mHandler != null) {
					mHandler.obtainMessage(BluetoothSensor.MESSAGE_FAILED_TO_CONNECT)
							.sendToTarget();
					// With a listener present, the failure is reported and the state drops to none
					// without a state-change message. Otherwise the connector retries by itself.
					mState = STATE_NONE;
				} else {
					restart();
				}

				break;
			case 2:
				restart();
				break;
			default:
				break;
			}
		}

	};

	@Override
	public Object getConnector() {
		return mConnector;
	}
}
