/*
 * Builds and runs a sensor settings screen. With no stored sensor address it shows only a find
 * entry that starts FindSensor; otherwise it loads the full sensor screen, fills in titles and
 * summaries, and sends clicks and changes to onPreferenceClick and onPreferenceChange. When the
 * sensor listener is connected, resetView asks for the firmware version. versionListener shows the
 * version and then asks for the voltage, and voltageListener writes the battery level and closes
 * the loading dialog. Both subscribers are registered in onStart and removed in onStop, and the
 * connected flag decides whether the connect entry connects or disconnects.
 */
package somo.android.sensor;

import ac.core.DataScreen;
import ac.core.LifecycleManager;
import ac.core.SettingsManager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.widget.ListAdapter;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import somo.common.ApplConfig;
import somo.common.Protocol;
import somo.common.data.DataBean;
import somo.common.data.DataProvider;
import somo.common.data.DataProviderSubscriber;
import somo.common.data.sensor.SensorListener;
import somo.common.data.sensor.VersionData;
import somo.core.web.LicenseActionSheetFragment;
import somo.core.web.LicenseDialogFragment;

import vc.core.R;

public class SensorPreferences extends PreferenceActivity implements
		Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

	private static final String TAG = "SensorPreferences";

	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_UNPAIR_ENSURE = 1;
	 
	/**
	 * Snapshot taken in voltageAndVersion and cleared by disconnectSensor; it is not re-read from
	 * the listener on each click.
	 */
	private boolean connected;
	
	/**
	 * Loading dialog opened by voltageAndVersion and closed by the first voltage update that
	 * arrives.
	 */
	private ProgressDialog mProgress;
	 
	/**
	 * Sensor friendly name
	 */
	private String sensorName;
	private LifecycleManager mLifecycleManager = LifecycleManager.INSTANCE;

	/**
	 * Created with the activity, so posted runnables run on that thread's looper, where preference
	 * views may be changed.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Ignores the data bean: on each update of data type 9 it re-reads the battery level through
	 * updateVoltage.
	 */
	DataProviderSubscriber voltageListener = new DataProviderSubscriber() {
		@Override
		public int getOrder() {
			return 0;
		}

		@Override
		public Collection<Integer> getDataTypes() {
			return Arrays.asList(new Integer[] { 9 });
		}

		@Override
		public void dataUpdated(final DataBean dataBean,
				DataProvider dataProvider) {
			// The work is posted to mHandler, so preference summaries and the dialog are touched
			// on the handler's thread and not inside the callback.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// If updateVoltage throws, for example when the current screen has no battery
					// entry, the exception is printed so the dialog below is still closed.
					try {
						updateVoltage();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Cleared after dismissal, so a later voltage update does not dismiss it
					// again.
					if (mProgress != null) {
						mProgress.dismiss();
						mProgress = null;
					}
				}
			});
		}
	};

	/**
	 * Handles data type 11 and expects its bean to be a VersionData; any other bean type would
	 * fail the cast.
	 */
	DataProviderSubscriber versionListener = new DataProviderSubscriber() {
		@Override
		public int getOrder() {
			return 0;
		}

		@Override
		public Collection<Integer> getDataTypes() {
			return Arrays.asList(new Integer[] { 11 });
		}

		@Override
		public void dataUpdated(final DataBean dataBean,
				DataProvider dataProvider) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					String version = ((VersionData) dataBean).getVersion();
					try {
						updateVersion(version);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Posted as a separate message so the voltage request goes out only after the
					// version summary is updated, giving the order version, then voltage.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mLifecycleManager.getSensorListener().sendVoltageRequest();
						}					
					});
				}
			});
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs in onCreate, before resetView (called from onResume) loads any preference XML.
		SettingsManager.setSharedPreferencesName(this);
	}

	protected void onStart() {
		super.onStart();
		// Registration is skipped when there is no data provider manager yet; the screen then gets
		// no version or voltage updates.
		if (mLifecycleManager != null
				&& mLifecycleManager.getDataProviderManager() != null) {
			mLifecycleManager.getDataProviderManager()
					.registerDataProviderSubscriber(voltageListener);
			mLifecycleManager.getDataProviderManager()
					.registerDataProviderSubscriber(versionListener);
		}
	};

	protected void onResume() {
		super.onResume();
		if(SettingsManager.DEBUG) Log.d(TAG,"onResume()");		
		// Set when the user returns from the system device picker; the picked device is connected
		// instead of the screen being rebuilt, and the rebuild happens later in onActivityResult.
		if (BluetoothDeviceReceiver.isDevicePickerPending) {
			if(SettingsManager.DEBUG) Log
					.d(TAG, "onResume(): pending ");
			connectIfPending();
		} else {
			resetView();
		}
	};
	
	@Override
	public void onBuildHeaders(List<Header> target) {
		super.onBuildHeaders(target);
	}
	
	/**
	 * Rebuilds the whole screen from the stored sensor name and address; a missing name falls back
	 * to a string resource.
	 */
	private void resetView() {
		sensorName = ApplConfig.getSensorName();
		if (sensorName == null) {
			sensorName = getString(R.string.settings_sensor_name_noname);
		}

		// Clears the current screen so that addPreferencesFromResource starts fresh and does not
		// merge into the entries of the previous layout.
		setPreferenceScreen(null);
		
		String sensorAddress = ApplConfig.getSensorAddress(); 
		if (sensorAddress == null) {
			addPreferencesFromResource(R.xml.sensor_settings_find);
			Preference conn = getPreferenceScreen().findPreference(
					getString(R.string.settings_sensor_find_sensor));			
			// The find entry gets its own listener because onPreferenceClick does not handle this
			// key.
			conn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(SensorPreferences.this,
							FindSensor.class);
					intent.putExtra(ConnectSensor.PREFERENCE_NOT_ASK_AGAIN, false);
					intent.putExtra(FindSensor.EXTRA_SHOULD_CONNECT, true);
					// FindSensor reports back under REQUEST_CONNECT_DEVICE, the same code
					// connectSensor uses, so onActivityResult handles both.
					startActivityForResult(intent, BluetoothSensor.REQUEST_CONNECT_DEVICE);
					return true;
				}
			});
		} else {
			addPreferencesFromResource(R.xml.sensor_settings);
			// Must run before setPreferencesValues, which reads the connected flag set here to
			// choose the connect entry's title.
			voltageAndVersion();
			setPreferencesValues();
			setListeners();  // to receive a click message
		}
	}
	
	private void voltageAndVersion() {
		// request version, the voltage request follows it
		final SensorListener sl = mLifecycleManager.getSensorListener();
		connected = sl != null && sl.isConnected();
		if (connected) {
			// On status 10 the status is set to 13, a cancelable loading dialog appears, and the
			// version request waits the configured update delay plus 100 ms; in every other status
			// it is posted at once with no dialog.
			if(sl.getStatus()==10){
				sl.setStatus((byte) 13);
				Log.d(TAG,"STATUS DRIVING");
				// Any earlier dialog is dismissed first, so only one loading dialog is open at a
				// time.
				if (mProgress != null) {
					mProgress.dismiss();
				}
				mProgress = ProgressDialog.show(this, null,
						getString(R.string.message_loading_sensor_settings),
						false, true);
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						sl.sendVersionRequest();
					}
				}, ApplConfig.getUpdateDelay()+100);
			}else{
				Log.d(TAG,"STATUS NOT DRIVING");
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						sl.sendVersionRequest();
					}
				});
			}
		}
	}
	
	/**
	 * Pairs with the registration in onStart so no update reaches the screen while it is stopped.
	 */
	public void onStop() {
		mLifecycleManager.getDataProviderManager().unregisterDataProviderSubscriber(
				voltageListener);
		mLifecycleManager.getDataProviderManager().unregisterDataProviderSubscriber(
				versionListener);
		super.onStop();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(SettingsManager.DEBUG) Log.d(TAG,"onActivityResult " + resultCode + " request="
				+ requestCode);
		switch (requestCode) {
		case BluetoothSensor.REQUEST_CONNECT_DEVICE:
			// On success the name and address already set in ApplConfig are saved, and the screen
			// is rebuilt, which now shows the full layout. A failure only shows a retry message.
			// Any other request code, such as magnetic calibration, is ignored.
			if (resultCode == RESULT_OK) {
				Toast.makeText(this, R.string.message_sensor_connected, Toast.LENGTH_SHORT)
						.show();
				if (ApplConfig.getSensorAddress() != null) {
					mLifecycleManager.getSettingsManager().saveSensor(
							ApplConfig.getSensorName(),
							ApplConfig.getSensorAddress());
				}
				resetView();
			} else {
				Toast.makeText(this,
						R.string.message_sensor_retry_connect_text,
						Toast.LENGTH_LONG).show();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Returned to the framework as "click handled"; it becomes false only when a rate entry is
		// clicked while disconnected or when the license check fails for a saved sensor.
		boolean resetState = true;
		if(SettingsManager.DEBUG) Log.i(TAG, "onPreferenceClick("+preference.getKey()+")");
		// if click on connect
		if (preference.getKey().equals(getString(R.string.settings_sensor_connect_to))) {

			// The same entry toggles: it disconnects while connected and otherwise reconnects to
			// the stored address.
			if (connected) {
				disconnectSensor();
			} else {
				connectSensor(ApplConfig.getSensorAddress());
			}

		} else if (preference.getKey().equals(
				getString(R.string.settings_sensor_magnetic_calibration))) {

			Intent intent = new Intent(this, CalibrateSensorMagnetic.class);
			startActivityForResult(intent, BluetoothSensor.REQUEST_MAGNETIC_CALIBRATION); // No results

		} else if (preference.getKey().equals(
				getString(R.string.settings_sensor_unpair))) {

			// The dialog is built once in onCreateDialog and reused by the framework on later
			// clicks.
			showDialog(DIALOG_UNPAIR_ENSURE);

		} else if (preference.getKey().equals(
				getString(R.string.settings_sensor_rate))
				|| preference.getKey().equals(
						getString(R.string.settings_accelerometer_rate))) {
			// Rate entries need a live connection and a valid license. With no saved sensor a
			// connect prompt appears and resetState stays true.
			if (!connected) {
				Toast.makeText(getApplicationContext(),
						R.string.message_sensor_not_connected,
						Toast.LENGTH_LONG).show();
				resetState = false;
			} else if (!ApplConfig.checkLicense()) {
				if (ApplConfig.getSensorAddress() == null) {
					DataScreen.displayAlert_ConnectPrompt(this);
				} else {
					LicenseDialogFragment.newInstance(
							R.string.message_uncorrect_licence_key, false)
							.show(getFragmentManager(), TAG);
					resetState = false;
				}
			}
		} else if (preference.getKey().equals(
				getString(R.string.settings_sensor_battery))) {
			// click on battery voltage
			Toast.makeText(this, "Not yet implemented", Toast.LENGTH_SHORT).show();
		} else if (preference.getKey().equals(getString(R.string.settings_sensor_wheel_ratio))) {
			((EditTextPreference)preference).setText(String.valueOf(ApplConfig.getWheelFactor()));
			// After the current wheel factor is written into the text field, the listener, if
			// present, is told to update its calibration.
			SensorListener sensorListener = mLifecycleManager
					.getSensorListener();
			if (sensorListener != null) {
				sensorListener.updateCalibration();
			}
		} else if (preference.getKey().equals(getString(R.string.settings_sensor_firmware_version_key))) {
			Intent intent = new Intent(this, FirmwarePreferences.class);
			startActivity(intent);
		} else if (preference.getKey().equals(getString(R.string.settings_license_key)))  {
			new LicenseActionSheetFragment().show(getFragmentManager(), TAG);
		}
		return resetState;
	}

//	--- Bluetooth devices ---
	
	private void connectSensor(String address) {
		// The connect activity class comes from the factory, so this code does not pick one
		// itself.
		Class <? extends ConnectSensor> connectSensor = 
			SensorConnectionFactory.INSTANCE.getConnectSensorActivityClass();

		Log.d(TAG, "connectSensor(): using " + connectSensor);  
		Intent intent = new Intent(this, connectSensor);
		
		// The connect activity is left out of the back stack once the user moves away from it, and
		// it does not show in recents.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		
		intent.putExtra(ConnectSensor.EXTRA_DEVICE_ADDRESS, address);		
		// Forwards the saved "don't ask again" choice so the connect activity can honor it.
		intent.putExtra(ConnectSensor.PREFERENCE_NOT_ASK_AGAIN, mLifecycleManager.getSettingsManager()
				.readBooleanPreference(ConnectSensor.PREFERENCE_NOT_ASK_AGAIN));
		startActivityForResult(intent, BluetoothSensor.REQUEST_CONNECT_DEVICE);
	}

	/**
	 * Disconnects if needed, then clears the name and address both in ApplConfig and in saved
	 * settings. Because the address is now null, resetView shows the find-only screen.
	 */
	private void unpairSensor() {
		if (connected) {
			disconnectSensor();
		}
		ApplConfig.setSensorName(null);
		ApplConfig.setSensorAddress(null);
		mLifecycleManager.getSettingsManager().saveSensor(null, null);
		resetView();
	}

	/**
	 * Only the connect entry is updated; battery and version summaries keep their last values.
	 */
	private void disconnectSensor() {
		try {
			mLifecycleManager.getSensorListener().stop();
		} catch (Exception e) {

		}
		connected = false;
		Preference connect = getPreferenceScreen()
				.findPreference(
						getString(R.string.settings_sensor_connect_to));
		// The title switches to the connect form, for example "<connect title> <sensorName>", and
		// the address summary is kept when one is stored.
		connect.setTitle(getString(R.string.settings_sensor_connect_to_title)
				+ " " + sensorName);
		Log.d(TAG, "disconnectSensor(): SENSOR ADDRESS: " + ApplConfig.getSensorAddress());
		if (ApplConfig.getSensorAddress() != null) {
			connect.setSummary(ApplConfig.getSensorAddress());
		}
	}

	
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_UNPAIR_ENSURE:
			// Not cancelable, so the dialog closes only through Unpair, which calls unpairSensor,
			// or Cancel, which does nothing. Any other id returns null.
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.settings_sensor_unpair_title)
					.setMessage(R.string.settings_sensor_unpair_ensure)
					.setCancelable(false)
					.setPositiveButton(R.string.unpair,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									unpairSensor();
								}
							})
					.setNegativeButton(R.string.settings_button_cancel,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									// User cancelled
								}
							}).create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	private void setPreferencesValues() {
		

		// Connect To
		Preference conn = getPreferenceScreen().findPreference(
				getString(R.string.settings_sensor_connect_to));
		// The title shows the action the next click will perform, followed by the sensor name.
		if (connected) {
			conn.setTitle(getString(R.string.settings_sensor_disconnect_title)
					+ " " + sensorName);
		} else {
			conn.setTitle(getString(R.string.settings_sensor_connect_to_title)
					+ " " + sensorName);
		}
		if (ApplConfig.getSensorAddress() != null) {
			conn.setSummary(ApplConfig.getSensorAddress());
		}
		// dynamic enabling
		Preference cutoff = getPreferenceScreen().findPreference(
				getString(R.string.settings_sensor_cutoff_factor));
		// Enabled only under advanced averaging, the same rule onPreferenceChange applies when
		// that setting changes.
		if (cutoff != null) {
			cutoff.setEnabled(ApplConfig.isAdvancedAveraging());
		}
		updateVoltage();
		
		
	} // /setPreferencesValues

	
	/**
	 * Appends the battery level as a percent; a level of 87 gives "<battery summary> 87%".
	 */
	protected void updateVoltage(){
		Preference volts = getPreferenceScreen().findPreference(
				getString(R.string.settings_sensor_battery));
		volts.setSummary(getString(R.string.settings_sensor_battery_summary)
				+ " " + Protocol.getBatteryLevel() + "%");
	}
	
	protected void updateVersion(String version){
		// Also stores the version in ApplConfig, so it is kept beyond this screen's summary.
		ApplConfig.setFirmwareVersion(version);
		Preference firmware = getPreferenceScreen()
				.findPreference(
						getString(R.string.settings_sensor_firmware_version_key));
		firmware.setSummary(getString(R.string.settings_sensor_firmware_summary)
				+  " " + version);
	}
	
	/**
	 * Each key here must exist in R.xml.sensor_settings, because the result of findPreference is
	 * used without a null check. Entries that take both a click and a change are handled in both
	 * callbacks.
	 */
	private void setListeners() {

		getPreferenceScreen().findPreference(
				getString(R.string.settings_sensor_rate))
				.setOnPreferenceClickListener(this);
		getPreferenceScreen().findPreference(
				getString(R.string.settings_sensor_rate))
				.setOnPreferenceChangeListener(this);
		getPreferenceScreen().findPreference(
				getString(R.string.settings_accelerometer_rate))
				.setOnPreferenceClickListener(this);
		getPreferenceScreen().findPreference(
				getString(R.string.settings_accelerometer_rate))
				.setOnPreferenceChangeListener(this);
		getPreferenceScreen().findPreference(
				getString(R.string.settings_sensor_connect_to))
				.setOnPreferenceClickListener(this);
		getPreferenceScreen().findPreference(
				getString(R.string.settings_sensor_magnetic_calibration))
				.setOnPreferenceClickListener(this);
		getPreferenceScreen().findPreference(
				getString(R.string.settings_sensor_unpair))
				.setOnPreferenceClickListener(this);
		getPreferenceScreen().findPreference(
				getString(R.string.settings_sensor_battery))
				.setOnPreferenceClickListener(this);
		getPreferenceScreen().findPreference(
				getString(R.string.settings_sensor_firmware_version_key))
				.setOnPreferenceClickListener(this);
		getPreferenceScreen()
				.findPreference(
						getString(R.string.settings_sensor_averaging_points))
				.setOnPreferenceChangeListener(this);
		 
		getPreferenceScreen()
		.findPreference(getString(R.string.settings_license_key))
		.setOnPreferenceClickListener(this);
		 
		getPreferenceScreen()
		.findPreference(getString(R.string.settings_license_key))
		.setOnPreferenceChangeListener(this);
		// These keys get only change handling.
		for (int key : new int[] { R.string.settings_sensor_protocol, R.string.settings_sensor_averaging_advanced,
				R.string.settings_sensor_cutoff_factor, R.string.settings_sensor_earth_fix_rate, R.string.settings_sensor_ble }) {
			getPreferenceScreen().findPreference(getString(key)).setOnPreferenceChangeListener(this);
		}
		getPreferenceScreen().findPreference(getString(R.string.settings_sensor_wheel_ratio)).setOnPreferenceClickListener(this);
	}

	/**
	 * Starts the system Bluetooth device picker, asking it to report the chosen device to
	 * BluetoothDeviceReceiver in this package. On resume the flow goes on in connectIfPending
	 * through the receiver's static pending flag and device.
	 */
	public static void startDevicePicker(Context context) {
		Log.v(TAG,
				"BT already enabled trial1 and launching Settings menu!! ");
		Intent i = new Intent("android.bluetooth.devicepicker.action.LAUNCH");
		i.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

		// Request to return Bluetooth devices that are
		// secure-connect supported
		i.putExtra("android.bluetooth.devicepicker.extra.NEED_AUTH", true);

		// Do not filter the listed devices
		i.putExtra("android.bluetooth.devicepicker.extra.FILTER_TYPE", 0);

		// Specify the package name of the launcher package to restrict to
		i.putExtra("android.bluetooth.devicepicker.extra.LAUNCH_PACKAGE",
				context.getPackageName());

		Log.d(TAG, "package name: " + context.getPackageName());
		// Specify the name to be launched when a result is available
		i.putExtra("android.bluetooth.devicepicker.extra.DEVICE_PICKER_LAUNCH_CLASS",
				BluetoothDeviceReceiver.class.getName());
		context.startActivity(i);

	}

	/**
	 * The flag is cleared before connecting so that the next onResume does not connect the same
	 * device again.
	 */
	private void connectIfPending() {

		if (BluetoothDeviceReceiver.isDevicePickerPending) {
			BluetoothDevice connectDevice = BluetoothDeviceReceiver.mPendingDevice;
			connectDevice.getBluetoothClass();
			int state = connectDevice.getBondState();
			Log.i(TAG, "the bond state is " + state);

			BluetoothDeviceReceiver.isDevicePickerPending = false;
			connectSensor(connectDevice.getAddress());
		}
	}

	/**
	 * Returning false rejects the new value, so the preference keeps its old one.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if(SettingsManager.DEBUG) Log.i(TAG, "onPreferenceChange("+preference+", "+newValue+")");
		if (preference.getKey()
				.equals(getString(R.string.settings_sensor_protocol))) {
			Protocol.PROTOCOL_STREAMING = (Boolean) newValue;
		} else if (preference.getKey().equals(
				getString(R.string.settings_sensor_averaging_advanced))) {
			ApplConfig.setAdvancedAveraging((Boolean) newValue);
			getPreferenceScreen()
					.findPreference(
							getString(R.string.settings_sensor_cutoff_factor))
					.setEnabled(ApplConfig.isAdvancedAveraging());
		} else if (preference.getKey().equals(
				getString(R.string.settings_sensor_averaging_points))) {
			// Values below 1 and non-numeric text are rejected with a message.
			int newVal;
			try {
				// Non-numeric text becomes 0 and is rejected along with values below 1: "abc"
				// gives 0 and shows a message, while "5" sets an interval of 5.
				newVal = Integer.parseInt(newValue.toString());
			} catch (NumberFormatException e) {
				newVal = 0;
			}
			if (newVal < 1) {
				showError(R.string.message_sensor_averaging_points_incorrect);
				return false;
			}
			Protocol.setAverageSpeedInterval(newVal);
		} else if (preference.getKey().equals(
				getString(R.string.settings_sensor_cutoff_factor))) {
			try {
				// Non-numeric text is rejected silently; numeric values are passed on without a
				// range check.
				Protocol.setAvgCutoffFactor(Integer.parseInt(newValue.toString()));
			} catch (NumberFormatException e) {
				return false;
			}
		} else if(preference.getKey().equals(getString(R.string.settings_sensor_earth_fix_rate))){
			int real;
			try {
				real = Integer.parseInt(newValue.toString());
			} catch (NumberFormatException e) {
				real = -1;
			}
			// Non-numeric text is refused as out of range. The range 0..127 fits a signed byte unchanged. The value is sent as the byte after
			// 'n'.
			if(real>=0&&real<=127){
				// For example, "50" is stored and sent as {'n', 50}, while "200" is logged and
				// rejected.
				ApplConfig.setEarthFieldCorrectionRate((byte)real);
				SensorListener sensorListener = mLifecycleManager
						.getSensorListener();
				if (sensorListener != null) {
					sensorListener.sendMessage(new byte[] { 'n',
							ApplConfig.getEarthFieldCorrectionRate() });
				}
			}else{
				Log.e(TAG,"earth_rate bad: "+real);
				return false;
			}
		} else if (preference.getKey().equals(
				getString(R.string.settings_sensor_ble))) {
			// Returns false so the checkbox does not change now; only the dialog's OK sets it,
			// then unpairs the sensor and closes the screen.
			createSwitchSensorTypeDialog((Boolean) newValue,
					preference,
			getPreferenceScreen().getRootAdapter()).show();
			return false;
		} else if (preference.getKey().equals(
				getString(R.string.settings_sensor_rate))) {
			SettingsManager.INSTANCE.onSensorRateChange(Integer.parseInt(newValue.toString()));
		} else if (preference.getKey().equals(
				getString(R.string.settings_accelerometer_rate))) {
			// The rate is stored and then sent after 'a' as a byte cast, which keeps only the low
			// 8 bits, so 200 would go out as -56.
			ApplConfig.setAccelerometerRate(Integer.parseInt(newValue.toString()));
			SensorListener sensorListener = mLifecycleManager
					.getSensorListener();
			if (sensorListener != null) {
				sensorListener.sendMessage(new byte[] { 'a',
						(byte) ApplConfig.getAccelerometerRate() });
			}
		} 
		
		return true;
	}

	/**
	 * The message depends on the requested mode. Cancel leaves the checkbox and the pairing
	 * unchanged.
	 */
	private Dialog createSwitchSensorTypeDialog(final boolean ble,
			final Preference preference, final ListAdapter adapter) {
		return new AlertDialog.Builder(this).setTitle(
				R.string.settings_sensor_ble_message).setMessage(
				ble ? R.string.settings_sensor_ble_summary_on
						: R.string.settings_sensor_ble_summary_off).setPositiveButton(
				R.string.settings_button_ok,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						((CheckBoxPreference) preference).setChecked(ble);
						unpairSensor();
						exit();
					}
				}).setNegativeButton(R.string.settings_button_cancel,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						// User cancelled
					}
				}).create();
	}

	private void exit() {
		// Marks the app lifecycle as closed before finishing this activity.
		LifecycleManager.INSTANCE.setClosed(true);
		finish();
	}

	
	/**
	 * Shows a long toast from a string resource; the overload below takes literal text.
	 */
	private void showError(int messageId) {
		Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
	}

	private void showError(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
	
}
