/*
 * Connects the VC sensor through the base activity's flow and, once the link is open, starts
 * reading from it. When the base handler reports a connection, connected() stores the proxy as the
 * shared connection, wraps it in a serial connection that feeds a new sensor listener, registers
 * that listener with the data provider manager and the lifecycle manager, and saves the device
 * address.
 */
package somo.android.sensor;

import ac.core.LifecycleManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import somo.common.ApplConfig;
import somo.common.ILogger;
import somo.common.data.DataProviderManager;
import somo.common.data.sensor.SensorListener;
import somo.phone.btcom.connection.ConnectorProxy;
import somo.phone.btcom.connection.SerialConnection;

import vc.core.R;

public class ConnectVCSensor extends ConnectSensor {
	private final String TAG = "ConnectVCSensor";
	private static final boolean CHECK_BOOTLOADER = false;
	
	public ConnectVCSensor() {
		super();
	}
	
	@Override
	protected boolean connected(SensorConnector connector) {
		// The base call closes any earlier shared CONNECTION and stores this connector's proxy in
		// its place.
		super.connected(connector);

		ConnectorProxy proxy = (ConnectorProxy) connector.getConnector();

		// sensor alive start listening
		DataProviderManager mgr = LifecycleManager.INSTANCE.getDataProviderManager();
		// The listener posts to the application handler and is added to the same manager it was
		// built with.
		SensorListener sensorListener = new SensorListener(LifecycleManager.INSTANCE.getAppHandler(),mgr);

		// add to data providers.
		mgr.addDataProvider(sensorListener);

		// The serial connection reads over the proxy and reports to the listener; its log lines go
		// to logcat under a fixed tag.
		sensorListener.setConnection(new SerialConnection(sensorListener, new ILogger() {
			
			@Override
			public void log(String str) {
				Log.d("NullLogger", str);
				
			}
		}, proxy));
		LifecycleManager.INSTANCE.setSensorListener(sensorListener);
		Log.d(TAG, "Sensor listener started");

		// The address is the intent extra read in the base onCreate.
		ApplConfig.setSensorAddress(getDeviceAddress());

		// Returning true lets the base handler call onAfterConnectionOpened, which sets RESULT_OK
		// and finishes.
		return true;
	}
	
	@Override
	protected void onAfterConnectionOpened() {
		super.onAfterConnectionOpened();
	}
	
	private void showCalibrationDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.magnetic_calibration)
				.setMessage(R.string.message_sensor_calibrate_now)
				.setCancelable(true)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent sensorUpdate = new Intent(ConnectVCSensor.this, CalibrateSensorMagnetic.class);
						startActivityForResult(sensorUpdate, BluetoothSensor.REQUEST_MAGNETIC_CALIBRATION);
					}
				})
				.setNegativeButton(R.string.settings_button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Log.d(TAG, "Cancelling the magnetic calibration");
						setResult(Activity.RESULT_OK);
						finish();
					}
				}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, ".onActivityResult(): request=" + requestCode + "; result=" + resultCode);
		// The base handles the Bluetooth enable request; only the calibration request is handled
		// here.
		super.onActivityResult(requestCode, resultCode, data);
	
		switch (requestCode) {
		case BluetoothSensor.REQUEST_MAGNETIC_CALIBRATION:
			// Any result code from calibration ends this activity with RESULT_OK.
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

}
