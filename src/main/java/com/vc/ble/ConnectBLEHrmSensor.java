/*
 * Connection screen for the heart-rate sensor. It takes the connector from the data provider
 * manager as provider 4 and hands it this screen's handler. When the connection opens, the screen
 * returns RESULT_OK and closes.
 */
package com.vc.ble;

import ac.core.LifecycleManager;

import android.util.Log;

import somo.android.sensor.ConnectSensor;
import somo.android.sensor.SensorConnector;

public class ConnectBLEHrmSensor extends ConnectSensor {
	private final String TAG = "ConnectBLEHrmSensor";
	private SensorConnector mSensorConnector;
	
	private final LifecycleManager mLifecycleManager = LifecycleManager.INSTANCE;

	@Override
	protected boolean connected(SensorConnector sensorConnector) {
		Log.d(TAG, "Connected, starting...");
		return true;
	}

	@Override
	protected SensorConnector getConnector(boolean create) {
		if (mSensorConnector == null && create) {
			Log.d(TAG, "new connector created");
			 mSensorConnector = (SensorConnector)mLifecycleManager.getDataProviderManager().getProvider(4);
			 mSensorConnector.setHandler(mHandler);
		}
		return mSensorConnector;
	}

	@Override
	protected void setConnector(SensorConnector sensorConnector) {
		this.mSensorConnector = sensorConnector;
	}
	@Override
	protected void reset() {
		// Stops and forgets the connector, so the next getConnector(true) fetches it again from
		// the provider manager.
		if (getConnector(false)!=null) {
			getConnector(false).stop();
			setConnector(null);
		}
	}

	@Override
	protected void onAfterConnectionOpened() {
		Log.d(TAG, "onAfterConnectionOpened()");
		setResult(RESULT_OK);
		finish();
		
	}

}
