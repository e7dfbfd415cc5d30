/*
 * Connection screen for the main BLE sensor with a 20-second timeout. onBeforeConnectionStarted
 * arms a timer that fails the attempt unless connected runs first and cancels it. On connection,
 * the sensor's Connection is wrapped in a BLEConnectionProxy that feeds a new SensorListener. That
 * listener is registered with the LifecycleManager, and the device address is saved in the config.
 */
package com.vc.ble;

import ac.core.LifecycleManager;

import android.content.Intent;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import somo.android.sensor.BluetoothSensor;
import somo.android.sensor.ConnectSensor;
import somo.android.sensor.SensorConnector;
import somo.common.ApplConfig;
import somo.common.data.DataProviderManager;
import somo.common.data.sensor.SensorListener;

public class ConnectBLESensor extends ConnectSensor {

	private final String TAG = "ConnectBLESensor";
	
	private SensorConnector mSensorConnector;
	

	private TimerTask timeoutEvent;
	private Timer timeoutTimer;

	@Override
	protected boolean connected(SensorConnector sensorConnector) {
		
		if(timeoutEvent != null)
			timeoutEvent.cancel();
		if(timeoutTimer != null)
			timeoutTimer.cancel();
	
		DataProviderManager mgr = LifecycleManager.INSTANCE.getDataProviderManager(); 
		SensorListener sensorListener = new SensorListener(LifecycleManager.INSTANCE.getAppHandler(), mgr);
		BLEConnectionProxy proxy = new BLEConnectionProxy(sensorListener, (Connection)sensorConnector.getConnector());
		// The proxy is opened before it is given to the listener; the listener is then published
		// app-wide.
		proxy.handleOpen();
		sensorListener.setConnection(proxy);
		LifecycleManager.INSTANCE.setSensorListener(sensorListener);
		ApplConfig.setSensorAddress(getDeviceAddress());
		Log.d(TAG,"Sensor listener started");
		
		return true;
	}
	

	@Override
	protected void onBeforeConnectionStarted() {

		// fail the connection attempt if it is not established in time
		timeoutEvent = new TimerTask() {
			@Override
			public void run() {
				// The timer runs on its own thread, and this check skips the failure once the
				// screen is closing or gone.
				if(!ConnectBLESensor.this.isDestroyed() && !ConnectBLESensor.this.isFinishing())
					ConnectBLESensor.this.fail(false);
			}
		};

		// one timer thread at a time: the one of an earlier attempt ends
		if(timeoutTimer != null)
			timeoutTimer.cancel();
		timeoutTimer = new Timer();
		timeoutTimer.schedule(timeoutEvent, 20000);
	}

	@Override
	protected void onAfterConnectionOpened() {
		super.onAfterConnectionOpened();
	}
	
	@Override
	protected boolean shouldTryResetBluetooth() {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, ".onActivityResult(): request="+requestCode+"; result="+resultCode);
		// Only a finished magnetic calibration request closes this screen, always with RESULT_OK
		// whatever its result code was.
		if (requestCode==BluetoothSensor.REQUEST_MAGNETIC_CALIBRATION) {
			setResult(RESULT_OK);
			finish();
		}
	}


	@Override
	protected SensorConnector getConnector(boolean create) {
		if (mSensorConnector == null && create) {
			Log.d(TAG, "new connector created");
			 mSensorConnector = new BLESensorConnector(mHandler);
		}
		return mSensorConnector;
	}


	@Override
	protected void setConnector(SensorConnector sensorConnector) {
		this.mSensorConnector = sensorConnector;
	}
}
