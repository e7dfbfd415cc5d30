/*
 * Serves a sensor firmware screen with two buttons: update starts the bootloader connection
 * activity for the sensor address stored in ApplConfig, and disconnect closes the current sensor
 * connection. Both connection activities are started with REQUEST_CONNECT_DEVICE, so their results
 * all pass through onActivityResult, which stores the "not ask again" choice the child activity
 * returns. onCreate shows a firmware-check progress dialog and dismisses it at once. onDestroy
 * starts the normal sensor connection again each time the screen goes away.
 */
package somo.android.sensor;

import ac.core.LifecycleManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import java.io.IOException;

import somo.common.ApplConfig;
import somo.phone.btcom.connection.ConnectorProxy;

import vc.core.R;

public class FirmwarePreferences extends Activity implements View.OnClickListener {

	public static final String FIRMWARE_LOCATION_WEB = "http://vendor.example/firmware/";
	
	public static final String FIRMWARE_LOCATION_LOCAL = "firmware";

	public static final String FIRMWARE_FILE_NAME = "vcsensorfirmware.hex";

	private ConnectorProxy mConnectorProxy;
	private ProgressDialog progress;
	private static final String TAG = "FirmwarePreferences";
	private View buttonUpdate;
	private LifecycleManager mLifecycleManager = LifecycleManager.INSTANCE;
	private View buttonDisconnect;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sensor_firmware);

			buttonUpdate = findViewById(R.id.button_update_firmware);
			buttonUpdate.setOnClickListener(this);
			
			buttonDisconnect = findViewById(R.id.button_disconnect_sensor);
			buttonDisconnect.setOnClickListener(this);

		checkFirmwareUpdates();

	}
	
	/**
	 * The bootloader activity gets only the stored address and no flags, unlike connectSensor
	 * below.
	 */
	private void connectBootloader() {
		Intent intent = new Intent(this, ConnectVCSensorBootloader.class);
		intent.putExtra(ConnectSensor.EXTRA_DEVICE_ADDRESS, ApplConfig.getSensorAddress());
		startActivityForResult(intent, BluetoothSensor.REQUEST_CONNECT_DEVICE);
	}

	
	/**
	 * The status byte is set before closing, and any exception from close is swallowed, so a click
	 * on disconnect never throws.
	 */
	protected void disconnectSensor() {
		mLifecycleManager.getSensorListener().setStatus((byte) 0x0F);
		try {
			mLifecycleManager.getSensorListener().getConnection().close();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Reads SensorConnectionFactory.INSTANCE, so SensorConnectionFactory.buildInstance must have
	 * run first; NO_HISTORY keeps the connect activity off the back stack.
	 */
	private void connectSensor() {
		Intent intent = new Intent(this, SensorConnectionFactory.INSTANCE.getConnectSensorActivityClass());
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		intent.putExtra(ConnectSensor.EXTRA_DEVICE_ADDRESS, ApplConfig.getSensorAddress());
		startActivityForResult(intent, BluetoothSensor.REQUEST_CONNECT_DEVICE);		
	}
	
	private void disconnectBootloader() {
		try {
			mConnectorProxy.closeConnection();
		} catch (IOException e) {
			Log.e(TAG, "disconnectBootloader()", e);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// When data is null, for instance when the child ends without a result intent, false is
		// saved.
		if (requestCode == BluetoothSensor.REQUEST_CONNECT_DEVICE) {
			mLifecycleManager.getSettingsManager()
			.savePreference(ConnectSensor.PREFERENCE_NOT_ASK_AGAIN, 
					data != null && data.getBooleanExtra(ConnectSensor.PREFERENCE_NOT_ASK_AGAIN, false));
		}
	}

	@Override
	public void onClick(View v) {
		// Views are compared by identity against the two buttons found in onCreate.
		if (v == buttonUpdate) {
			connectBootloader();
		} else if (v == buttonDisconnect) {
			disconnectSensor();
		}
	}

	/**
	 * Only DIALOG_FIRMWARE_UPDATED_OK yields a dialog; any other id returns null. The dialog
	 * cannot be cancelled, so it closes only through its OK button.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_FIRMWARE_UPDATED_OK:
			dialog = new AlertDialog.Builder(this).setTitle(R.string.message_sensor_firmware_update_succeed)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).setCancelable(false).create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	private static final int DIALOG_FIRMWARE_UPDATED_OK = 1;


	private Handler mHandler = new Handler();
	/**
	 * Does nothing when no progress dialog is showing.
	 */
	protected void setFlashingProgress(int val) {
		if (progress != null) {
			progress.setProgress(val);
		}
	}

	protected void firmwareUpdated() {
		mLifecycleManager.getSensorListener().setStatus((byte) 0x0D);
		dismissProgress();
	}

	protected void dismissProgress() {
		if (progress != null) {
			progress.dismiss();
		}
		// Clearing the field makes later calls no-ops and stops setFlashingProgress from reaching
		// a dismissed dialog.
		progress = null;
	}

	/**
	 * The dialog is shown and then dismissed within the same call.
	 */
	protected void checkFirmwareUpdates() {
		progress = ProgressDialog.show(FirmwarePreferences.this, null, getString(R.string.message_sensor_firmware_checking), true);
		dismissProgress();
	}

	@Override
	protected void onDestroy() {
			// Runs on every destroy; the status update after it is skipped when the lifecycle
			// manager has no sensor listener.
			connectSensor();
		if (mLifecycleManager.getSensorListener() != null) {
			mLifecycleManager.getSensorListener().setStatus((byte) 0x0D);
		}

		super.onDestroy();
	}
}
