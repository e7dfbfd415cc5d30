package somo.android.sensor;

import ac.core.SettingsManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

import somo.phone.btcom.connection.ConnectorProxy;

import vc.core.R;

/**
 * This class connects to a Bluetooth sensor, shows the connection progress and
 * offers a retry when the connection fails.
 */
public abstract class ConnectSensor extends Activity {
	// Debugging
	private static final String TAG = "ConnectSensor";

	// Key names for handler message data
	public static final String TOAST = "toast";
	public static final String DEVICE_NAME = "device_name";

	// Dialog ids
	private static final int DIALOG_FAILED_TO_CONNECT = 1;
	private static final int DIALOG_FAILED_TO_CONNECT2 = 2;

	// Member fields
	private BluetoothAdapter mBluetoothAdapter = null;
	private SensorConnector mSensorConnector = null;
	private ProgressDialog mProgress;

	public static final String EXTRA_DEVICE_ADDRESS = "device_address";
	public static final String EXTRA_PAIRING_EXPECTED = "pairing";
	/**
	 * Same key string as DEVICE_NAME, so both constants name the same extra.
	 */
	public static final String EXTRA_DEVICE_NAME = "device_name";
	public static final String EXTRA_SENSOR_TYPE = "sensor_type";

	public static final String PREFERENCE_NOT_ASK_AGAIN = "SENSOR_NORETRY";

	public static final int SENSOR_TYPE_VC = 1;
	public static final int SENSOR_TYPE_HR = 2;

	/**
	 * Static, so it outlives this activity and is shared by every subclass. connected() closes the
	 * held connection before replacing it.
	 */
	public static ConnectorProxy CONNECTION;
	private String mDeviceAddress;
	private boolean mPairingExpected;

	/**
	 * This is called when the Activity starts connecting. You may have the
	 * connector supply an intermediate state to the UI
	 */
	protected void onBeforeConnectionStarted() {
	}

	// The Handler that gets information back from the sensor connector
	protected final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A state change carries the state in arg1. Other codes are ignored.
			switch (msg.what) {
			case BluetoothSensor.MESSAGE_STATE_CHANGE:
				if (SettingsManager.DEBUG)
					Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
				switch (msg.arg1) {
				case SensorConnector.STATE_CONNECTED:
					boolean isOk = connected(getConnector(false));
					if (isOk) {
						onAfterConnectionOpened();
					}
					break;
				case SensorConnector.STATE_CONNECTING:
					Log.d(TAG, "Connecting...");
					break;
				case SensorConnector.STATE_LISTEN:
					Log.d(TAG, "Listen!");
					// Finishes without setting a result, so the caller gets the RESULT_CANCELED
					// set in onCreate().
					finish();
					break;
				case SensorConnector.STATE_NONE:
					Log.d(TAG, "None");
					break;
				}
				break;
			case BluetoothSensor.MESSAGE_DEVICE_NAME:
				Log.d(TAG, "DeviceName: " + DEVICE_NAME);
				break;
			case BluetoothSensor.MESSAGE_FAILED_TO_CONNECT:
				Log.d(TAG, "failed to connect " + DEVICE_NAME);

				// A failure can arrive after the activity began finishing. Calling fail() then
				// would show dialogs on a dying window.
				if (!isDestroyed() && !isFinishing()) {
					Log.d(TAG, "still alive");
					fail(false);
				}
				break;
			}
		}
	};

	/**
	 * This is called when the Activity finishes connecting and is given a
	 * chance to clean up. Default behavior is to clear the
	 * {@link #mTriedResetBluetooth} flag, and finish the activity with
	 * {@link Activity#RESULT_OK}.
	 */
	protected void onAfterConnectionOpened() {
		// Clearing lets a later failure try a Bluetooth reset again.
		mTriedResetBluetooth = false;
		setResult(Activity.RESULT_OK);
		finish();
	}

	/**
	 * A connection was just opened; this call is here for the specific sensor
	 * to take care of data reading
	 * 
	 * 
	 * @param connector
	 *            The connection manager; filled with just the right connection,
	 *            consistent with what has been opened.
	 * @return true if the connection has been accepted, otherwise false
	 */
	protected boolean connected(SensorConnector connector) {
		if (CONNECTION != null) {
			try {
				// If the old link cannot be closed, it stays in CONNECTION and false is returned.
				// onAfterConnectionOpened() is then skipped and the activity stays open.
				CONNECTION.closeConnection();
			} catch (IOException e) {
				Log.e(TAG, "connected(): failed to close prevoius connection");
				return false;
			}
		}
		// The connector must hand out a ConnectorProxy, otherwise this cast throws.
		CONNECTION = (ConnectorProxy) connector.getConnector();
		return true;
	}

	/**
	 * Check whether {@link BluetoothAdapter} is reset in case of connection
	 * failure. If true is returned, the {@link BluetoothAdapter} is disabled
	 * via off/on sequence causing a {@link BluetoothAdapter#ACTION_STATE_CHANGED}
	 * notification. Default behavior is to answer with false
	 * 
	 * @return true if {@link BluetoothAdapter} is to be reset
	 */
	protected boolean shouldTryResetBluetooth() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set return result - if user cancels the dialog, initiating activity
		// gets this
		setResult(Activity.RESULT_CANCELED);

		if (SettingsManager.DEBUG) {
			Log.d(TAG, "Connect sensor onCreate()");
		}

		mDeviceAddress = getIntent().getStringExtra(EXTRA_DEVICE_ADDRESS);
		mPairingExpected = getIntent().getBooleanExtra(EXTRA_PAIRING_EXPECTED, false);

		// Get the local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
			finish();
		} else {
			// intercept bluetooth state changes for bluetooth adapter pings
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			// Registered only when an adapter exists; onDestroy() unregisters under the same
			// check.
			registerReceiver(mBTReceiver, intentFilter);

			if (!mBluetoothAdapter.isEnabled()) {
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				// No connect() on this path; onActivityResult connects once Bluetooth is on.
				startActivityForResult(enableIntent, BluetoothSensor.REQUEST_ENABLE_BT);

			} else {
				connect();
			}
		}
	}

	private void showProgress() {
		// a retry replaces the dialog of the attempt before
		if (mProgress != null)
			mProgress.dismiss();
		mProgress = ProgressDialog.show(this, null, getString(mPairingExpected ? R.string.settings_sensor_connecting_progress_pairing : R.string.settings_sensor_connecting_progress),
				true);
		// Back cancels the dialog, but a touch outside does not. A cancel goes to fail(true),
		// which asks for a retry without counting it.
		mProgress.setCancelable(true);
		mProgress.setCanceledOnTouchOutside(false);
		mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				fail(true);
			}
		});
	}

	@Override
	public void onDestroy() {
		if (mProgress != null)
			mProgress.dismiss();
		// an attempt still connecting is stopped; a connected link stays with its listener
		if (getConnector(false) != null && getConnector(false).getState() == SensorConnector.STATE_CONNECTING) {
			getConnector(false).stop();
		}
		// the receiver is only registered when a Bluetooth adapter exists
		if (mBluetoothAdapter != null)
			unregisterReceiver(mBTReceiver);
		super.onDestroy();
	};

	protected void connect() {
		// get ready for connection
		onBeforeConnectionStarted();

		Log.d(TAG, "connect(): connecting...");

		// Posted, so the dialog appears after the current callback returns.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				showProgress();
			}
		});

		// clear flags
		getIntent().putExtra(PREFERENCE_NOT_ASK_AGAIN, false);

		// request connection
		if (getConnector(true).getState() == SensorConnector.STATE_NONE) {
			getConnector(true).connect(mDeviceAddress);
		}
		Log.d(TAG, "connect(): connection requested");
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_FAILED_TO_CONNECT:
			dialog = new AlertDialog.Builder(ConnectSensor.this)
					.setTitle(R.string.message_sensor_retry_connect_title)
					.setMessage(R.string.message_sensor_retry_connect_text)
					.setCancelable(false)
					.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							connect();
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							setResult(Activity.RESULT_CANCELED, getIntent());
							finish();
						}
					}).create();
			break;
		// Same buttons with a different message; fail() shows it from the third failure in a row
		// onward.
		case DIALOG_FAILED_TO_CONNECT2:
			dialog = new AlertDialog.Builder(ConnectSensor.this)
					.setTitle(R.string.message_sensor_retry_connect_title)
					.setMessage(R.string.message_sensor_retry_connect2_text)
					.setCancelable(false)
					.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							connect();
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							setResult(Activity.RESULT_CANCELED, getIntent());
							finish();
						}
					}).create();
			break;
		}
		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Bluetooth asked to be turned on in onCreate: connect, or give up when refused
		if (requestCode == BluetoothSensor.REQUEST_ENABLE_BT) {
			if (resultCode == Activity.RESULT_OK) {
				connect();
			} else {
				finish();
			}
		}
	}

	boolean mTriedResetBluetooth = false;

	// failure. reset and let it rouse back
	protected void fail(final boolean cancelled) {
		Log.d(TAG, "fail(cancelled=" + cancelled + "): rc=" + retryCount);

		// release resources
		reset();

		// The reset is tried at most once per run of failures. The flag is cleared on success, on
		// cancel and on any failure without a reset. A user cancel never triggers it.
		if (!cancelled && !mTriedResetBluetooth && shouldTryResetBluetooth()) {
			// reset bluetooth to refresh connections
			mTriedResetBluetooth = true;
			// An off adapter is switched on. An on adapter is switched off, and mBTReceiver
			// switches it back on and reconnects at STATE_ON.
			if (!mBluetoothAdapter.isEnabled()) {
				mBluetoothAdapter.enable();
			}
			else {
				mBluetoothAdapter.disable();
			}
		} else if (cancelled) {
			mTriedResetBluetooth = false;

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						showDialog(DIALOG_FAILED_TO_CONNECT);
						// After a cancel, the next failure following Retry reconnects silently
						// again.
						retryCount = 0;
					} catch (Exception e) {
						Log.e(TAG, "fail(): unable to show dialog", e);
					}
				}
			});
		} else {
			mTriedResetBluetooth = false;

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						// Four failures in a row give a silent reconnect, then dialog 1, dialog 2,
						// dialog 2. If showDialog() throws, retryCount is not increased.
						if (retryCount == 0) {
							// never ask for retry, first time
							connect();
						} else if (retryCount == 1)
							showDialog(DIALOG_FAILED_TO_CONNECT);
						else
							showDialog(DIALOG_FAILED_TO_CONNECT2);
						retryCount++;
					} catch (Exception e) {
						Log.e(TAG, "fail(): unable to show dialog", e);
					}
				}
			});
		}
	}

	int retryCount = 0;

	/**
	 * released connection resources and disconnects the connection.
	 */
	protected void reset() {
		// Dropping the connector makes getConnector(true) build a new one.
		if (getConnector(false) != null) {
			getConnector(false).stop();
			setConnector(null);
		}

		if (CONNECTION != null) {
			try {
				CONNECTION.closeConnection();
			} catch (IOException e) {
				// The error is only logged; reset() still returns normally.
				Log.e(TAG, "connected(): failed to close prevoius connection");
			}
		}
	}

	/**
	 * While resetting Bluetooth, switches the adapter back on and reconnects
	 * once it is on again.
	 */
	private final BroadcastReceiver mBTReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Does nothing unless a subclass opts into resets.
			if (shouldTryResetBluetooth()) {
				int state = intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);
				if (state == BluetoothAdapter.STATE_OFF) {
					// Any switch to off is answered with enable() while resets are on, whatever
					// turned it off.
					mBluetoothAdapter.enable();
				} else if (state == BluetoothAdapter.STATE_ON) {
					// Reconnects only after a reset started by fail().
					if (mTriedResetBluetooth) {
						// try to connect again - this time clean
						connect();
					}
				}
			}
		}
	};

	/**
	 * @param create
	 *            whether to create the connector if there is none yet
	 * @return the connector, or null if none exists and create is false
	 */
	protected SensorConnector getConnector(boolean create) {
		if (mSensorConnector == null && create)
			mSensorConnector = new BluetoothSensorConnector(mHandler);
		return mSensorConnector;
	}

	protected void setConnector(SensorConnector mSensorConnector) {
		this.mSensorConnector = mSensorConnector;
	}

	protected String getDeviceAddress() {
		return mDeviceAddress;
	}
}
