/*
 * Tracks the connection state of a sensor over the shared Connection.VA_INSTANCE and reports
 * changes to the caller's Handler. connect moves to CONNECTING and gives the connector an internal
 * Handler. When that Handler gets message 0 while CONNECTING, the state moves to CONNECTED.
 * Message 1 reports a failure carrying arg1 and resets the state to NONE. stop disconnects and
 * closes the connector, then sets NONE. setHandler changes where later reports go.
 */
package com.vc.ble;

import static somo.common.ApplConfig.DEBUG;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import somo.android.sensor.BluetoothSensor;
import somo.android.sensor.SensorConnector;

/**
 * Sensor connector that works through the BLE {@link Connection}.
 */
public class BLESensorConnector implements SensorConnector {
    private static final String TAG = "BLESensorConnector"; 
	private final Handler mConnectionHandler;
	private Handler mHandler;
	private Connection mConnector;
	private int mState;
    private static final int MODE_NORMAL = 0;
    private static final int MODE_TEST_ACCELEROMETER = 1;
    private static final int CONNECTION_MODE = MODE_NORMAL;
	
	public BLESensorConnector(Handler handler) {
		// This Handler is built without a Looper, so it binds to the Looper of the constructing
		// thread. The constructor must therefore run on a thread that has a Looper, or the Handler
		// constructor throws.
		mConnectionHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 1:
                    // connection terminated: report error and reset state
                    mHandler.obtainMessage(BluetoothSensor.MESSAGE_FAILED_TO_CONNECT, msg.arg1).sendToTarget();
                    // This writes mState directly instead of calling setState, so no
                    // MESSAGE_STATE_CHANGE is sent. The failure message is the only report.
                    mState = STATE_NONE;
                    break;
                case 0:
                    // A connected signal that arrives in any state other than CONNECTING is only
                    // logged and does not change the state.
                    if (getState() == STATE_CONNECTING) {
                        setState(STATE_CONNECTED);
                        // SUCCESSFUL CONNECTION
                    } else {
                        Log.e(TAG, "Connected, but state is " + getState());
                    }
                    break;
                }
            }
		};
		mHandler = handler;

        mConnector = Connection.VA_INSTANCE;
	}

	@Override
	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	@Override
	public int getState() {
		return mState;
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

		// The new state goes out as arg1 of MESSAGE_STATE_CHANGE, with arg2 set to -1.
		mHandler.obtainMessage(BluetoothSensor.MESSAGE_STATE_CHANGE,
				state, -1).sendToTarget();
	}
	
	@Override
	public void connect(String deviceAddress) {
	    Log.d(TAG, "connect(): get connection");
	    // The state is set before the connection is requested, so a quick message 0 already finds
	    // CONNECTING.
	    setState(STATE_CONNECTING);
	    mConnector.connect(deviceAddress, mConnectionHandler);
	    Log.d(TAG, "connect(): starting");
	}

	@Override
	public void stop() {
		if (mConnector != null) {
			mConnector.disconnect();
			mConnector.close();
		}
		// The state is set and reported after disconnect and close have returned.
		setState(STATE_NONE);
	}

    @Override
    public Object getConnector() {
        return mConnector;
    }
}
