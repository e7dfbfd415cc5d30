package somo.android.sensor;

import ac.core.LifecycleManager;
import ac.core.SettingsManager;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.UUID;

import somo.android.sensor.hrm.ConnectHrmSensor;
import somo.common.ApplConfig;

import vc.core.R;

public class FindSensor extends Activity {
	
	/**
	 * Read by connectSensor(boolean). Absent means connect.
	 */
	public static final String EXTRA_SHOULD_CONNECT = "should_connect"; 
	private static final String TAG = "FindSensor";
	// 1 = heart rate monitor, anything else = VeloCom sensor
	private int sensorType;

	// Member fields
	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mPairedDevicesArrayAdapter;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;
	private Button scanButton;
	private String connectedDeviceAddress;
	private String connectedDeviceName;
	private static final UUID UUID_VELOANGLE = UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB");
	/**
	 * Standard Bluetooth Heart Rate service in the SIG base UUID.
	 */
	private static final UUID UUID_HRM = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the type of sensor that we are looking for
		sensorType = getIntent().getIntExtra(BluetoothSensor.EXTRA_TYPE, 0);
		
		// Setup the window
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.sensor_find_sensor);

		// Initialize the button to perform device discovery
		scanButton = (Button) findViewById(R.id.button_scan);
		if (sensorType == 1) {
			scanButton.setText(R.string.settings_hrm_find_title);
		}
		scanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Drop the previous results before rescanning. The button stays disabled until
				// ACTION_DISCOVERY_FINISHED re-enables it.
				mNewDevicesArrayAdapter.clear();
				doDiscovery();
				v.setEnabled(false);
			}
		});

		// Initialize array adapters. One for already paired devices and
		// one for newly discovered devices
		mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.sensor_name);
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.sensor_name);

		// Find and set up the ListView for paired devices
		ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
		pairedListView.setAdapter(mPairedDevicesArrayAdapter);
		pairedListView.setOnItemClickListener(mPairedDeviceClickListener);

		// Find and set up the ListView for newly discovered devices
		ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(mNewDeviceClickListener);

		// Register for broadcasts when a device is discovered
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// One receiver handles both actions and is unregistered once in onDestroy.
		this.registerReceiver(mReceiver, filter);

		// Register for broadcasts when discovery has finished
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		this.registerReceiver(mReceiver, filter);

		// Get the local Bluetooth adapter
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		// Request code 2 is handled in onActivityResult, where a refusal closes this screen.
		if (!mBtAdapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, BluetoothSensor.REQUEST_ENABLE_BT);
		}

		doDiscovery();
	}

	private void setConnectedDevice(final String info) {
		// Item text is "name\naddress". For "HRM\nAA:BB", indexOf gives 3, so breakIndex is 4, the
		// address is "AA:BB" and the name is everything before it. With no line break, breakIndex
		// is 0, so the whole text becomes the address and the name is empty.
		int breakIndex = info.indexOf('\n') + 1;
		this.connectedDeviceAddress = info.substring(breakIndex);
		this.connectedDeviceName = info.substring(0, breakIndex);
	}

	// The on-click listener for newly discovered devices
	private final AdapterView.OnItemClickListener mNewDeviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
			// The item text is the device name and address, separated by a line break
			final String info = ((TextView) v).getText().toString();
			// Ignore the "none found" placeholder, which is added when discovery ends with an
			// empty list, so it is never parsed as a device.
			if (!info.equals(getString(R.string.settings_sensor_none_found_title))) {
			 setConnectedDevice(info);
			 connectSensor(connectedDeviceAddress);
			}
		}
	};


	// The on-click listener for paired devices
	private final AdapterView.OnItemClickListener mPairedDeviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
			final String info = ((TextView) v).getText().toString();

			// Ignore the "none paired" placeholder, which is not a device entry.
			if (!info.equals(getString(R.string.settings_sensor_non_paired_title))) {
			 setConnectedDevice(info);
			 connectSensor(connectedDeviceAddress);
			}
		}
	};


	// The BroadcastReceiver that listens for discovered devices and
	// changes the title when discovery is finished
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Same "name\naddress" format that setConnectedDevice splits.
				String deviceItem = device.getName() + "\n" + device.getAddress();
				
				// Skip devices that are already paired
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					// Remove before adding so a device reported again shows once, moved to the end
					// of the list.
					mNewDevicesArrayAdapter.remove(deviceItem);
					mNewDevicesArrayAdapter.add(deviceItem);
				}
				// When discovery is finished, change the Activity title
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				setProgressBarIndeterminateVisibility(false);
				scanButton.setEnabled(true);
				setTitle(R.string.settings_sensor_select_device_title);

				// Show a placeholder rather than an empty list. The click listener for new devices
				// filters it out.
				if (mNewDevicesArrayAdapter.getCount() == 0) {
					String noDevices = getResources().getText(R.string.settings_sensor_none_found_title).toString();
					mNewDevicesArrayAdapter.add(noDevices);
				}
			}
		}
	};
	
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, final int rssi, byte[] scanRecord) {
			Log.d(TAG, "BluetoothAdapter.LeScanCallback: found: "+device.getName()+" : "+device.getAddress());
			// The scan callback does not run on the UI thread. Adapter changes refresh the
			// ListView, so they are posted to the UI thread.
			FindSensor.this.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if (device != null && device.getName() != null ) {
						// Heart rate monitors are the devices that are not VeloCom sensors
						boolean vcSensor = device.getName().startsWith("VeloCom");
						// Type 1 keeps only devices whose name does not start with "VeloCom".
						// Every other type keeps only names that do. Unnamed devices are skipped.
						if ((sensorType == 1 && !vcSensor) || (sensorType != 1 && vcSensor)) {
							String deviceItem = device.getName() + "\n" + device.getAddress();
							mNewDevicesArrayAdapter.remove(deviceItem);
							mNewDevicesArrayAdapter.add(deviceItem);				
						}
					}
				}
			});
		}
	};

	/**
	 * Start a BLE scan with the BluetoothAdapter
	 */
	private void doDiscovery() {
		
		if (SettingsManager.DEBUG) {
			Log.d(TAG, "doDiscovery()");
		}

		// Indicate scanning in the title
		setProgressBarIndeterminateVisibility(true);
		setTitle(R.string.settings_sensor_scanning_title);

		// Turn on sub-title for new devices
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);

		// Stop any running scan first so a rescan restarts with the same callback instead of
		// starting a second one.
		mBtAdapter.stopLeScan(mLeScanCallback);

		UUID serviceUUID = null;
		if (sensorType != 1) {
			serviceUUID = UUID_VELOANGLE;
		} else {
			serviceUUID = UUID_HRM;
		}
			
		mBtAdapter.startLeScan(mLeScanCallback);
		// the LE scan ends after a while, as a discovery does
		scanButton.removeCallbacks(mScanEnd);
		scanButton.postDelayed(mScanEnd, 10000);
	}

	/** Stops the LE scan and finishes the list as the end of a discovery does. */
	private final Runnable mScanEnd = new Runnable() {
		@Override
		public void run() {
			mBtAdapter.stopLeScan(mLeScanCallback);
			mReceiver.onReceive(FindSensor.this, new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		}
	};

	@Override
	public void onDestroy() {
		
		// Make sure we're not scanning anymore
		if (mBtAdapter != null) {
			// Stop the scan so the callback no longer posts list updates to this finished
			// activity.
			mBtAdapter.stopLeScan(mLeScanCallback);
		}
		scanButton.removeCallbacks(mScanEnd);

		// Unregister broadcast listeners
		this.unregisterReceiver(mReceiver);

		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (SettingsManager.DEBUG) {
			Log.d(TAG, "onActivityResult " + resultCode + " request=" + requestCode);
		}

		switch (requestCode) {
		// Code 1 is the result of the connect activity. On success, the name and address captured
		// at the click are saved under the sensor or HRM settings, chosen by sensorType.
		case BluetoothSensor.REQUEST_CONNECT_DEVICE:
		case BluetoothSensor.REQUEST_JUST_DISCOVER:
			if (resultCode == Activity.RESULT_OK) {
				
				if (SettingsManager.DEBUG) {
					Log.d(TAG, "Sensor connected or discovered "+this.connectedDeviceName+", "+this.connectedDeviceAddress);
				}
				
				if (sensorType != 1) {
					ApplConfig.setSensorName(this.connectedDeviceName);
					ApplConfig.setSensorAddress(connectedDeviceAddress);
				} else {
					ApplConfig.setHrmName(this.connectedDeviceName);
					ApplConfig.setHrmAddress(connectedDeviceAddress);	
				}
				setResult(Activity.RESULT_OK);
				finish();
			}
			break;
		case BluetoothSensor.REQUEST_ENABLE_BT:
			// Without Bluetooth enabled this screen cannot scan, so it closes.
			if (resultCode != Activity.RESULT_OK) {
				Log.d(TAG, "BT not enabled");
				Toast.makeText(this, R.string.settings_sensor_bluetooth_not_enabled, Toast.LENGTH_SHORT).show();
				finish();
			} else {
				// the scan at the start found Bluetooth off: it runs now
				doDiscovery();
			}
		}
	}

	
	/**
	 * Path used by both list click listeners. The scan stops before the connect activity opens,
	 * and its result returns as request 1.
	 */
	private void connectSensor(String address) {
		if (mBtAdapter != null) {
			mBtAdapter.stopLeScan(mLeScanCallback);
		}
		Class connectionActivity = null;
		if (sensorType != 1) {
			connectionActivity = SensorConnectionFactory.INSTANCE.getConnectSensorActivityClass();			
		} else {
			connectionActivity = SensorConnectionFactory.INSTANCE.getConnectHrmActivityClass();
		}
		Log.d(TAG, "connectSensor(): using "+connectionActivity);
		Intent intent = new Intent(this, connectionActivity);
		intent.putExtra(ConnectSensor.EXTRA_PAIRING_EXPECTED, false);
		// The connect activity keeps no history and is left out of recents, so returning here does
		// not pass through it again.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		intent.putExtra(ConnectSensor.EXTRA_DEVICE_ADDRESS, address);
		// Retry behaviour comes from the stored preference, which FirmwarePreferences writes from
		// a connect result.
		intent.putExtra(ConnectSensor.PREFERENCE_NOT_ASK_AGAIN, 
				LifecycleManager.INSTANCE.getSettingsManager().readBooleanPreference(ConnectSensor.PREFERENCE_NOT_ASK_AGAIN));
		startActivityForResult(intent, BluetoothSensor.REQUEST_CONNECT_DEVICE);
	}
	
	/**
	 * EXTRA_SHOULD_CONNECT defaults to true. When false, the sensor choice is stored and the
	 * screen returns OK without opening a connect activity. SENSOR_NORETRY comes from the
	 * launching intent here, not from preferences.
	 */
	private void connectSensor(final boolean pairingExpected) {
		mBtAdapter.cancelDiscovery();
		boolean shouldConnect = getIntent().getBooleanExtra(EXTRA_SHOULD_CONNECT, true);
		
		if (SettingsManager.DEBUG) {
			Log.d(TAG, "connectSensor("+pairingExpected+", "+shouldConnect+"): connecting sensor, type="+this.sensorType);
		}
		
		if (!shouldConnect) {
			if (sensorType != 1) {
				ApplConfig.setSensorName(this.connectedDeviceName);
				ApplConfig.setSensorAddress(connectedDeviceAddress);
			}
			setResult(Activity.RESULT_OK);
			finish();
		} else {
			Class connectionActivity = null;
			if (sensorType == 1) {
				connectionActivity = ConnectHrmSensor.class;
			} else {
				connectionActivity = SensorConnectionFactory.INSTANCE.getConnectSensorActivityClass();			
			}
			Intent intent = new Intent(this, connectionActivity);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			intent.putExtra(ConnectSensor.EXTRA_DEVICE_ADDRESS, this.connectedDeviceAddress);
			intent.putExtra(ConnectSensor.EXTRA_DEVICE_NAME, this.connectedDeviceName);
			intent.putExtra(ConnectSensor.EXTRA_PAIRING_EXPECTED, pairingExpected);
			intent.putExtra(ConnectSensor.PREFERENCE_NOT_ASK_AGAIN, getIntent().getBooleanExtra(ConnectSensor.PREFERENCE_NOT_ASK_AGAIN, false));
			startActivityForResult(intent, BluetoothSensor.REQUEST_CONNECT_DEVICE);
		}
	}
}
