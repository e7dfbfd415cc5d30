package com.vc.ble.profile;

import ac.core.SettingsManager;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.veldetor.util.ByteUtil;
import com.vc.ble.scanner.ExtendedBluetoothDevice;
import com.vc.ble.scanner.ScannerFragment;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.error.GattError;

import somo.android.log.DebugLogger;
import somo.android.log.ErrorReportDialogFragment;
import somo.android.settings.SensorsListActivity;
import somo.common.ApplConfig;
import somo.core.web.FirmwareUpdateChecker;
import somo.core.web.RequestFirmwareAsyncTask;

import vc.core.R;

public abstract class BleProfileServiceReadyActivity<E extends BleProfileService.LocalBinder> extends PreferenceActivity
        implements ScannerFragment.OnDeviceSelectedListener {
    private static final String TAG = "BleProfileServiceReadyActivity";
    /**
     * Tells whether the activity should offer a firmware update as soon as it is bound to the service.
     * Default mode is <code>false</code>.
     */
    public static final String EXTRA_START_UPDATE_ON_ENTER = "EXTRA_START_UPDATE_FIRMWARE_ON_ENTER";
    /**
     * Bundle key under which mDeviceName survives activity recreation; see onSaveInstanceState and
     * onRestoreInstanceState.
     */
    private static final String DEVICE_NAME = "device_name";
    @SuppressWarnings("unused")
    private static final String PREFS_DEVICE_NAME = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_DEVICE_NAME";
    private static final String PREFS_FILE_NAME = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_NAME";
    private static final String PREFS_FILE_TYPE = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_TYPE";
    private static final String PREFS_FILE_SIZE = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_SIZE";
    /**
     * Created together with the activity, so runnables posted here run on the main thread. Scan
     * callbacks, DFU broadcasts and title updates use it to reach that thread before they touch
     * dialogs or preferences.
     */
    private final Handler mHandler = new Handler();
    /** Firmware file extras */
    protected String mDfuPath;
    /**
     * Name and address of the sensor being updated. They are captured in the firmware handler
     * before the sensor is disconnected, because disconnection clears mDeviceName.
     */
    protected String mDfuName;
    protected String mDfuAddress;
    /**
     * Stays null until the DFU scan finds the sensor in DFU mode. It is written on the main thread
     * and read by startUpload on the task's background thread, which is why it is volatile.
     */
    protected volatile BluetoothDevice mDfuDevice;
    /**
     * True when the user picked "change sensor type" rather than a plain update. onPostExecute
     * reads it to choose the final dialog.
     */
    protected boolean mDfuSwitch;
    /** Intent request code */
    protected static final int REQUEST_ENABLE_BT = 2;
    /** Progress dialog */
    private ProgressDialog mProgress;
    /** The service Service reference */
    protected E mService;
    /** Bluetooth device name of connected sensor (null if not connected) */
    private volatile String mDeviceName;
    /**
     * Last known firmware version string. It is cleared when the service process goes away and
     * refilled from cached sensor properties or from a version broadcast.
     */
    private String mDeviceVersion;
    /**
     * Refreshed by every isBLEEnabled call, so it can become null on a device without a Bluetooth
     * adapter.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    /** View holders */
    private Preference mFindConnectButton;
    private Preference mUnpairButton;
    private Preference mBatteryLevelView;
    private Preference mSensorVersionView;
    private Preference mSensorProfileView;
    /**
     * Copied from the launch intent in onCreate. showUpdateFirmwareDialog resets it, so the
     * automatic firmware offer in onServiceConnected appears at most once per activity instance.
     */
    private boolean shouldUpdateFirmwareOnEnter;
    /**
     * Registered from onCreate to onDestroy, so events keep arriving while the activity is stopped
     * and unbound. Each branch handles one of the six actions added in makeIntentFilter.
     */
    private final BroadcastReceiver mCommonBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // States other than connected, disconnected and link loss are ignored.
            // The name is set before onDeviceConnected() so the GUI can read it. On disconnect it
            // is cleared only after the callback has run.
            if (BleProfileService.BROADCAST_CONNECTION_STATE.equals(action)) {
                // A missing extra gives 0, which reaches a case only if one of the state constants
                // equals 0.
                final int state = intent.getIntExtra(BleProfileService.EXTRA_CONNECTION_STATE, 0);
                switch (state) {
                    case BleProfileService.STATE_CONNECTED:
                        mDeviceName = intent.getStringExtra(BleProfileService.EXTRA_DEVICE_NAME);
                        final boolean dfuMode = intent.getBooleanExtra(BleProfileService.EXTRA_DEVICE_MODE, false);
                        onDeviceConnected();
                        break;
                    case BleProfileService.STATE_DISCONNECTED:
                        onDeviceDisconnected();
                        mDeviceName = null;
                        break;
                    case BleProfileService.STATE_LINK_LOSS:
                        onLinklossOccur();
                        break;
                }
            } else if (BleProfileService.BROADCAST_SERVICES_DISCOVERED.equals(action)) {
                // Example: primary true with secondary false calls onServicesDiscovered(false).
                // Primary false reports the device as unsupported, whatever the secondary flag
                // says.
                final boolean primaryService = intent.getBooleanExtra(BleProfileService.EXTRA_SERVICE_PRIMARY, false);
                final boolean supplyService = intent.getBooleanExtra(BleProfileService.EXTRA_SERVICE_SECONDARY, false);
                if (primaryService) {
                    onServicesDiscovered(supplyService);
                } else {
                    onDeviceNotSupported();
                }
            } else if (BleProfileService.BROADCAST_BOND_STATE.equals(action)) {
                // The default is BOND_NONE. That value and any other state apart from bonded and
                // bonding match no case and are dropped.
                final int state = intent.getIntExtra("no.nordicsemi.android.nrftoolbox.EXTRA_BOND_STATE", BluetoothDevice.BOND_NONE);
                switch (state) {
                    case BluetoothDevice.BOND_BONDED:
                        onBonded();
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        onBondingRequired();
                        break;
                }
            } else if (BleProfileService.BROADCAST_BATTERY_LEVEL.equals(action)) {
                // The default is -1, so a missing extra fails the test. A reported level of 0 is
                // also skipped and never reaches the battery title.
                final int value = intent.getIntExtra(BleProfileService.EXTRA_BATTERY_LEVEL, -1);
                if (value > 0)
                    onBatteryValueReceived(value);
            } else if (BleProfileService.BROADCAST_SENSOR_VERSION.equals(action)) {
                final String value = intent.getStringExtra(BleProfileService.EXTRA_SENSOR_VERSION);
                if (value != null)
                    onVersionReceived(value);
            } else if (BleProfileService.BROADCAST_ERROR.equals(action)) {
                final String message = intent.getStringExtra(BleProfileService.EXTRA_ERROR_MESSAGE);
                // When the code extra is missing it defaults to 0. onError also treats the error
                // as a disconnection and unbinds.
                final int errorCode = intent.getIntExtra(BleProfileService.EXTRA_ERROR_CODE, 0);
                onError(message, errorCode);
            }
        }
    };
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            // Notify the parent activity
            mService = (E) service;
            Log.i(TAG, "Activity binded to the service");
            // The subclass receives the binder before the GUI refresh below, so its typed
            // reference exists by the time onDeviceConnected runs.
            onServiceBinded(mService);

            // update the device info text fields
            mDeviceName = mService.getDeviceName();
            // Reads mService, so it must come after the binder has been stored.
            getDeviceVersion();

            // and notify user if device is connected
            if (mService.isConnected()) {
                // Binding can happen while the link is already up, for example when returning to
                // the screen after onStop unbound. No new connection broadcast arrives in that
                // case, so the connected GUI is set up here instead.
                onDeviceConnected();
            }
            // Runs last, because showUpdateFirmwareDialog does nothing unless mService is set.
            if (shouldUpdateFirmwareOnEnter)
                showUpdateFirmwareDialog();

        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            Log.i(TAG, "Activity disconnected from the service");
            // Notify the parent activity
            handleDisconnectGui();
            mService = null;
            mDeviceName = null;
            mDeviceVersion = null;
            onServiceUnbinded();
        }
    };
    /** Lets the upload task wait until the DFU transfer has finished */
    protected ReentrantLock dfuLock = new ReentrantLock();
    /**
     * doInBackground waits on this condition while holding dfuLock. onTransferCompleted and
     * onTransferFailed signal it from the main thread.
     */
    protected Condition dfuCondition = dfuLock.newCondition();
    private final BluetoothAdapter.LeScanCallback dfuScanCallback = new BluetoothAdapter.LeScanCallback() {
        @SuppressLint("NewApi")
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // The decisions are handed to mHandler, so the mDfuDevice check, the scan stop and
            // dialog creation all happen on the main thread in the order adverts arrived.
            final String address = device.getAddress();
            final String name = device.getName();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Accepted only when the advertised name contains "DFU" and the address equals
                    // the one captured before disconnecting. Example: an advert "Sensor DFU" from
                    // mDfuAddress starts the upload; "Sensor" from the same address takes the
                    // branch below.
                    if (name != null && name.contains("DFU") && address.equals(mDfuAddress)) {
                        // One sensor sends many adverts, and several runnables can already be
                        // queued. Only the first one finds mDfuDevice null; the rest change
                        // nothing, so exactly one upload task starts per scan.
                        if (mDfuDevice == null) {
                            if (ApplConfig.DEBUG)
                                Log.d(TAG, "onDeviceScan: DFU, device found: " + name + " / " + address);
                            mDfuDevice = device;
                            mBluetoothAdapter.stopLeScan(dfuScanCallback);
                            new FirmwareUpdateAsyncTask().execute();
                        }
                    } else if (address.equals(mDfuAddress)) {
                        mBluetoothAdapter.stopLeScan(dfuScanCallback);
                        new AlertDialog.Builder(BleProfileServiceReadyActivity.this)
                                .setCancelable(false)
                                .setTitle(R.string.message_sensor_firmware_not_dfu)
                                .setMessage(R.string.message_sensor_firmware_replace_battery)
                                .setNegativeButton(R.string.settings_button_cancel, null)
                                .setPositiveButton(R.string.button_retry, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        scanForDfuSensor();
                                    }
                                })
                                .create().show();
                        if (ApplConfig.DEBUG)
                            Log.d(TAG, "onDeviceScan: DFU, device dropped: " + name + " / " + address + " vs " + mDfuName + " | " + mDfuAddress);
                    }
                }
            });
        }
    };
    private final BluetoothAdapter.LeScanCallback refreshNameScanCallback = new BluetoothAdapter.LeScanCallback() {
        @SuppressLint("NewApi")
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            final String address = device.getAddress();
            final String name = device.getName();
            // Matches only when the same address advertises a non-null name without "DFU". The
            // only effect is stopping this scan on the main thread.
            if (name != null && !name.contains("DFU") && address.equals(mDfuAddress)) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ApplConfig.DEBUG)
                            Log.d(TAG, "onDeviceScan: refresh DFU, device found: " + name + " / " + address);
                        mBluetoothAdapter.stopLeScan(refreshNameScanCallback);
                    }
                });
            }
        }
    };

    /**
     * Looks up cached properties for the bound sensor's address and needs mService to be set. If
     * props is null or has no "COMPOSITE_VERSION", mDeviceVersion keeps its previous value, and
     * that value, if any, is still shown.
     */
    private void getDeviceVersion() {
        Map<String, String> props = ApplConfig.sensorProperties.getProperties(mService.getDeviceAddress());
        if (props != null)
            mDeviceVersion = props.get("COMPOSITE_VERSION");
        if (mDeviceVersion != null)
            onVersionReceived(mDeviceVersion);
    }

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shouldUpdateFirmwareOnEnter = getIntent().getBooleanExtra(EXTRA_START_UPDATE_ON_ENTER, false);
        // finish() only schedules closing the activity, so the remaining steps of onCreate still
        // run on a device without BLE.
        ensureBLESupported();
        // Besides checking, this call sets mBluetoothAdapter, which the scanning code uses later.
        if (!isBLEEnabled()) {
            showBLEDialog();
        }
        SettingsManager.setSharedPreferencesName(this);
        onInitialize();
        onCreateView(savedInstanceState);
        onViewCreated(savedInstanceState);
        // Registered after the views exist, because the handlers update the preference fields
        // looked up in onViewCreated.
        LocalBroadcastManager.getInstance(this).registerReceiver(mCommonBroadcastReceiver, makeIntentFilter());
        // Paired with notifyScan(false) in onDestroy.
        notifyScan(true);
    }

    @Override
    protected void onStart() {
        super.onStart();

        final Intent service = new Intent(this, getServiceClass());
        // The binding succeeds only while the service is already running, for example after
        // requestConnectDevice or onDeviceSelected has started it.
        bindService(service, mServiceConnection, 0); // we pass 0 as a flag so the service will not be created if not exists
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            Log.v(TAG, "Unbinding from the service...");
            this.unbindService(mServiceConnection);
            mService = null;
            Log.i(TAG, "Activity unbinded from the service");
            onServiceUnbinded();
            mDeviceName = null;
        } catch (IllegalArgumentException e) {
            // do nothing
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommonBroadcastReceiver);
        notifyScan(false);
        if (mBluetoothAdapter != null) {
            // Only the DFU scan is stopped here. The null check covers devices where isBLEEnabled
            // found no adapter.
            mBluetoothAdapter.stopLeScan(dfuScanCallback);
        }
    }

    /**
     * The six actions here must match the branches in mCommonBroadcastReceiver. An action added on
     * only one side is silently ignored.
     */
    private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BleProfileService.BROADCAST_CONNECTION_STATE);
        intentFilter.addAction(BleProfileService.BROADCAST_SERVICES_DISCOVERED);
        intentFilter.addAction(BleProfileService.BROADCAST_BOND_STATE);
        intentFilter.addAction(BleProfileService.BROADCAST_BATTERY_LEVEL);
        intentFilter.addAction(BleProfileService.BROADCAST_ERROR);
        intentFilter.addAction(BleProfileService.BROADCAST_SENSOR_VERSION);
        return intentFilter;
    }

    /**
     * Returns the binder to the connected service. Descendant activity should use this in order to cast the binder to desired class (with desired specific methods).
     *
     * @return bounded binder
     */
    protected BleProfileService.LocalBinder getService() {
        return mService;
    }

    /**
     * This method is called before {@link #onCreateView(Bundle)}.
     */
    protected void onInitialize() {
        // empty default implementation
    }

    /**
     * Called from {@link #onCreate(Bundle)} after {@link #onInitialize()} to set up the views.
     *
     * @param savedInstanceState contains the current content
     */
    protected abstract void onCreateView(Bundle savedInstanceState);

    /**
     * The last callback of {@link android.app.Activity#onCreate(Bundle)}.
     *
     * @param savedInstanceState contains the current content
     */
    protected final void onViewCreated(final Bundle savedInstanceState) {
        // Everything below needs the preference screen built by onCreateView.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // save references to non-profile-specific GUI elements so we can adjust them later
        mFindConnectButton = findPreference(R.string.settings_sensor_connect_to);
        mUnpairButton = findPreference(R.string.settings_sensor_unpair);
        mBatteryLevelView = findPreference(R.string.settings_sensor_battery);
        mSensorVersionView = findPreference(R.string.settings_sensor_firmware_version_key);
        mSensorProfileView = findPreference(R.string.settings_sensor_firmware_profile);

        // set GUI
        setListeners();
        resetGui();
    }

    /**
     * Starts the DFU service that uploads the firmware file to the sensor found in DFU mode.
     */
    public void startUpload() {
        // The Exception object is never thrown; it only makes the log entry include the calling
        // stack trace.
        if (ApplConfig.DEBUG)
            Log.d(TAG, "startUpload() DFU", new Exception());

        // DfuService receives the address and name saved before disconnecting and the
        // BluetoothDevice the DFU scan found. Progress comes back through the broadcasts
        // FirmwareUpdateAsyncTask listens for.
        Intent service = new Intent(this, DfuService.class);

        service.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, mDfuAddress);
        service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE", mDfuDevice);
        service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_NAME", mDfuName);
        service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_MIME_TYPE", "application/octet-stream");
        service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_TYPE", 4);
        // The firmware path is the one RequestFirmwareAsyncTask delivered through msg.obj in
        // showUpdateFirmwareDialog.
        service.putExtra(DfuBaseService.EXTRA_FILE_PATH, mDfuPath);
        startService(service);
    }

    private boolean isSensorTypeChanged() {
        return mDfuSwitch;
    }

    /**
     * Does nothing when no dialog is showing, so it can be called before replacing mProgress at
     * any point.
     */
    private void dismissProgress() {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    private void scanForDfuSensor() {
        // Cleared first so the scan callback accepts the next DFU advert. A stale device would
        // make every advert look like a duplicate.
        mDfuDevice = null;
        mBluetoothAdapter.startLeScan(dfuScanCallback);
        // Any earlier dialog is closed before the "looking for sensor" one replaces it. That
        // dialog stays up until FirmwareUpdateAsyncTask.onPreExecute replaces it or the user
        // cancels.
        dismissProgress();
        mProgress = new ProgressDialog(BleProfileServiceReadyActivity.this);
        mProgress.setMessage(getString(R.string.message_sensor_firmware_looking_for_sensor));
        mProgress.setCanceledOnTouchOutside(false);
        // giving up the search stops the scan
        mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mBluetoothAdapter.stopLeScan(dfuScanCallback);
            }
        });
        mProgress.show();
    }

    /**
     * Sets the listeners to GUI elements. May be overridden in descendant classes. Always call super.setListeners() to make sure the basic
     * listeners are set.
     */
    protected void setListeners() {
        mFindConnectButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Returning true marks the click as handled.
                onFindConnectClicked(null); // View not used here
                return true;
            }
        });
        mUnpairButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                onUnpairClicked();
                return true;
            }
        });
        mBatteryLevelView.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                // Returns false while unbound, so the click is not consumed.
                boolean preResult = false;
                if (mService != null) {
                    mService.readBatteryLevel();
                    preResult = true;
                }
                return preResult;
            }
        });
        mSensorVersionView.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                // Also returns false while unbound, because showUpdateFirmwareDialog reports
                // whether it could act.
                return showUpdateFirmwareDialog();
            }
        });
        mSensorProfileView.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                boolean preResult = false;
                if (mService != null) {
                    // One entry is built per cached Device Information characteristic: display
                    // name, value and UUID, separated by blank lines.
                    Map<UUID, BluetoothGattCharacteristic> info = mService.getDeviceInformation();
                    StringBuilder infoBuilder = new StringBuilder();
                    for (final BluetoothGattCharacteristic charac : info.values()) {
                        try {
                            String stringValue = charac.getStringValue(0);
                            String name = DeviceInformationProfile.lookup(charac.getUuid());
                            // The system characteristic's value is shown as hex, prefixed with
                            // "0x", instead of being read as a string.
                            if (charac.getUuid().equals(DeviceInformationProfile.DIS_SYSTEM))
                                stringValue = "0x" + ByteUtil.getHex(charac.getValue());
                            infoBuilder.append(name + " : " + stringValue + "\nUUID=" + charac.getUuid() + "\n\n");
                        } catch (Exception e) {
                            Log.e(TAG, "string value is null", e);
                        }
                    }
                    new AlertDialog.Builder(BleProfileServiceReadyActivity.this).setMessage(infoBuilder.toString()).setPositiveButton(R.string.ok, null).create().show();
                    preResult = true;
                }
                return preResult;
            }
        });
    }

    private boolean showUpdateFirmwareDialog() {
        // Reset before the bound check, so even a call that returns false ends the pending
        // automatic offer.
        shouldUpdateFirmwareOnEnter = false;
        if (mService != null) {

            // A new task is built for every dialog, because an AsyncTask instance can run only
            // once. Its arguments are the stored address, the service's firmware version and the
            // device type combined with the REV/CSC profile flag. The Handler is created on the
            // main thread, so handleMessage runs there once the task delivers the firmware path.
            final RequestFirmwareAsyncTask requestFirmwareTask = new RequestFirmwareAsyncTask(BleProfileServiceReadyActivity.this, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    mDfuPath = (String) msg.obj;
                    // Name and address are captured before disconnect(), because the disconnection
                    // broadcast clears mDeviceName. The DFU scan later matches on mDfuAddress.
                    mDfuName = getDeviceName();
                    mDfuAddress = getDeviceAddress();
                    mService.disconnect("ACTION_ISSUER_USER");
                    if (ApplConfig.DEBUG)
                        Log.d(TAG, "Sensor disconnected, mDfuPath: " + mDfuPath);
                    new AlertDialog.Builder(BleProfileServiceReadyActivity.this)
                            .setTitle(R.string.settings_sensor_button_upadate_firmware).setMessage(R.string.message_sensor_firmware_battery_replaced).setCancelable(false)
                            .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Posting the scan start lets the alert finish closing before
                                    // the progress dialog opens.
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scanForDfuSensor();
                                        }
                                    });
                                }
                            }).setNegativeButton(R.string.settings_button_cancel, null).create().show();
                    if (ApplConfig.DEBUG)
                        Log.d(TAG, "waiting for dfu confirmation");
                }
            }, getDeviceAddress(), getService().getDeviceVersion(), FirmwareUpdateChecker.addRevProfile(getService().getDeviceType(), mService.isRevProfile()));
            // The dialog shows the current version title. One button fetches the firmware for the
            // current type, the other asks for FIRMWARE_TYPE_ALL to change the sensor type.
            final AlertDialog d = new AlertDialog.Builder(BleProfileServiceReadyActivity.this).setTitle(R.string.settings_sensor_firmware_title).setMessage(mSensorVersionView.getTitle())
                    .setPositiveButton(R.string.settings_sensor_button_upadate_firmware, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            requestFirmwareTask.execute();
                            // mDfuSwitch only needs to be set before onPostExecute, which runs
                            // long after the fetch and the upload, so setting it after execute()
                            // is early enough.
                            mDfuSwitch = false;
                        }
                    }).setNegativeButton(R.string.change_sensor_type, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            requestFirmwareTask.execute(RequestFirmwareAsyncTask.FIRMWARE_TYPE_ALL);
                            mDfuSwitch = true;
                        }
                    }).create();
            d.show();
            return true;
        } else
            return false;
    }

    /**
     * Get Preference for ID
     *
     * @param id string resource id of the preference key
     * @return instance of Preference found by the given id.
     */
    protected Preference findPreference(int id) {
        return getPreferenceScreen().findPreference(getString(id));
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mDeviceName is kept across recreation, so the DFU wait loop and getDeviceName still see
        // a name when the activity is rebuilt.
        outState.putString(DEVICE_NAME, mDeviceName);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mDeviceName = savedInstanceState.getString(DEVICE_NAME);
    }

    private void showProgress() {
        mFindConnectButton.setEnabled(false);
        mUnpairButton.setEnabled(false);
        // Both buttons stay disabled until resetGui or handleDisconnectGui enables them again, on
        // connection, disconnection or cancel.
        mProgress = ProgressDialog.show(this, null, getString(R.string.settings_sensor_connecting_progress), true);
        mProgress.setCancelable(true);
        mProgress.setCanceledOnTouchOutside(false);
        // The back key cancels this dialog; touching outside does not. If bound, the pending
        // connection is dropped through the service, and its disconnection broadcast then resets
        // the GUI.
        mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                // User has cancelled connecting. If the service is in connecting state then let's stop this.
                if (mService != null) {
                    Log.v(TAG, "onFindConnectClicked(): Disconnecting...");
                    // We are connecting so let's disconnect from the device.
                    mService.disconnect("ACTION_ISSUER_USER");
                } else {
                    // The service is null so device is definitely disconnected.
                    resetGui();
                }
            }
        });
    }

    /**
     * This method is called when user presses the Connect button in the GUI.
     *
     * @param view unused; null is allowed
     */
    public void onFindConnectClicked(View view) {
        if (isBLEEnabled()) {
            // Decision table: unbound uses the stored address and falls back to the scanner when
            // there is none; bound and connected disconnects; bound but not yet connected only
            // shows the progress dialog again.
            if (mService == null) {
                // First try to connect to the device from memory.
                if (!requestConnectDevice(false)) {
                    // If no such device (no sensor) try to scan
                    showDeviceScanningDialog(getFilterUUID(), isCustomFilterUUID(), getNameFilter());
                }
            } else {
                if (mService.isConnected()) {
                    // Let's disconnect from this device.
                    Log.v(TAG, "onFindConnectClicked(): Disconnecting...");
                    mService.disconnect("ACTION_ISSUER_USER");
                } else {
                    showProgress();
                }
            }
        } else {
            showBLEDialog();
        }
    }

    /**
     * Returns false when no sensor address is stored, so the caller can open the scanner instead.
     */
    private boolean requestConnectDevice(boolean dfu) {
        final String address = getDeviceAddress();
        if (address != null) {
            Log.d(TAG, "onConnectClicked(), address is " + address + ", starting service");
            showProgress();

            final Intent service = new Intent(this, getServiceClass());
            service.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, address);
            // Passes the dfu flag as the device mode. The one call in this class passes false.
            service.putExtra(BleProfileService.EXTRA_DEVICE_MODE, dfu);
            startService(service);
            // startService runs first, so the zero-flag bind finds a running service.
            bindService(service, mServiceConnection, 0);
            return true;
        } else {
            Log.e(TAG, "requestConnectDevice(): address is null");
            return false;
        }
    }

    /**
     * Forgets the stored sensor and disconnects from it if connected.
     */
    public void onUnpairClicked() {
        // Both buttons are disabled at once. On a bound service, the disconnection broadcast and
        // handleDisconnectGui decide their final state.
        mFindConnectButton.setEnabled(false);
        mUnpairButton.setEnabled(false);
        if (mService == null) {
            final String address = getDeviceAddress();
            if (address != null) {
                // While unbound, no broadcast will come from the service, so this sends a
                // connection-state broadcast itself and updates the GUI directly. If no address is
                // stored, nothing else happens and the buttons stay disabled.
                BleProfileService.sendConnectionState(this, 3, getDeviceAddress(), mDeviceName, "ACTION_ISSUER_USER");
                ApplConfig.sensorProperties.remove(getDeviceAddress());
                SettingsManager.INSTANCE.savePreference(getDeviceType(), null);
                handleDisconnectGui();
                Toast.makeText(this, R.string.message_sensor_disconnected, Toast.LENGTH_SHORT).show();
            }
        } else {
            Log.v(TAG, "Disconnecting...");
            // Stored properties and the saved device preference are cleared before disconnecting.
            // When the disconnection callback later redraws the GUI, it then reflects the
            // forgotten sensor.
            ApplConfig.sensorProperties.remove(getDeviceAddress());
            SettingsManager.INSTANCE.savePreference(getDeviceType(), null);
            mService.disconnect("ACTION_ISSUER_USER");
        }
    }

    /**
     * Callback called when user select a device in scanner dialog
     *
     * start service and bind to it
     *
     * @param d selected device
     */
    @Override
    public void onDeviceSelected(final ExtendedBluetoothDevice d) {
        final BluetoothDevice device = d.device;
        showProgress();

        Log.v(TAG, "Creating service...");
        final Intent service = new Intent(this, getServiceClass());
        // Unlike requestConnectDevice, no device-mode extra is added, so the service gets whatever
        // default it applies.
        service.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, device.getAddress());

        startService(service);
        // Binding right after startService fires onServiceConnected once the service is up.
        // resetGui then dismisses the progress dialog shown above.
        bindService(service, mServiceConnection, 0);
    }

    @Override
    public void onDialogCanceled() {
        resetGui();
    }

    /**
     * Called when the device has been connected. Refreshes the GUI.
     */
    public void onDeviceConnected() {
        resetGui();
    }

    public void onDeviceDisconnected() {
        // The battery title is set to "not available" first. handleDisconnectGui sets the same,
        // and both titles are posted to mHandler.
        updatePreferenceTitle(mBatteryLevelView, R.string.settings_sensor_battery_title, getString(R.string.not_available));
        handleDisconnectGui();
        try {
            Log.v(TAG, "Unbinding from the service...");
            // Same unbind sequence as onStop. The catch covers a disconnection reported while this
            // activity was not bound.
            this.unbindService(mServiceConnection);
            mService = null;
            Log.i(TAG, "Activity unbinded from the service");
            onServiceUnbinded();
            mDeviceName = null;
        } catch (IllegalArgumentException e) {
            // do nothing
        }
    }

    private void onVersionReceived(String value) {
        // Both the title and the cached version are updated. showUpdateFirmwareDialog later
        // displays this title as the current version.
        updatePreferenceTitle(mSensorVersionView, R.string.settings_sensor_firmware_title, value);
        mDeviceVersion = value;
    }

    public void onLinklossOccur() {
        // Only the battery title is reset. The activity stays bound and the other preferences keep
        // their state.
        updatePreferenceTitle(mBatteryLevelView, R.string.settings_sensor_battery_title, getString(R.string.not_available));
    }

    /**
     * This callback method is called when Bond state value is BluetoothDevice.BOND_BONDING, before bonding has started.
     */
    public void onBondingRequired() {
        // empty default implementation
    }

    /**
     * This callback method is called when Bond state value is BluetoothDevice.BOND_BONDED.
     */
    public void onBonded() {
        // empty default implementation
    }

    /**
     * Called when a device is not supported. A Toast with message is shown. You may override this method to change the message.
     */
    public void onDeviceNotSupported() {
        showToast(R.string.not_supported);
    }

    /**
     * Called when a new battery value has been received
     *
     * @param value the new value of battery
     */
    public void onBatteryValueReceived(final int value) {
        // Called only for levels above 0; see the receiver's filter.
        updatePreferenceTitle(mBatteryLevelView, R.string.settings_sensor_battery_title, getString(R.string.battery, value));
    }

    /**
     * Callback called when an error occurred.
     *
     * @param message the message of error
     * @param errorCode error code
     */
    public void onError(String message, int errorCode) {
        DebugLogger.e(TAG, "Error occured: " + message + ", " + " error code: " + errorCode);
        ErrorReportDialogFragment.newInstance(message + ". Error code: " + errorCode).show(getFragmentManager(), TAG);
        // After the error is reported, the activity unbinds and shows the disconnected GUI.
        onDeviceDisconnected();
    }

    /**
     * Shows a toast message on the screen
     *
     * @param message a message to be shown
     */
    protected void showToast(String message) {
        // runOnUiThread lets this be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BleProfileServiceReadyActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Shows a toast message on the screen
     *
     * @param messageResId an resource ID of the message to be shown
     */
    protected void showToast(int messageResId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BleProfileServiceReadyActivity.this, messageResId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns whether the activity is bound to the service
     *
     * @return true if the service reference is set
     */
    protected boolean isDeviceConnected() {
        // True means bound to the service, which can be the case while the BLE link is still
        // connecting.
        return mService != null;
    }

    /**
     * Returns the selected device name.
     */
    protected String getDeviceName() {
        return mDeviceName;
    }

    /**
     * False by default. The value is passed to the scanner together with getFilterUUID().
     */
    protected boolean isCustomFilterUUID() {
        return false;
    }

    // The filter UUID is used in default implementation of scanning for devices
    protected abstract UUID getFilterUUID();

    // Filter used to narrow down the list of devices by name
    protected abstract String getNameFilter();

    /**
     * Override this method to return the class of your implementation of the service (extending BleProfileService class).
     *
     * @return your service class
     */
    protected abstract Class<? extends BleProfileService> getServiceClass();

    /**
     * Used as the device-type extra in notifyScan and as the preference key cleared on unpair.
     */
    protected abstract String getDeviceType();

    /**
     * Returns the device address of the stored sensor, or <code>null</code> if there is none.
     *
     * @return the device address or <code>null</code>
     */
    protected abstract String getDeviceAddress();

    /**
     * A string resource ID; handleDisconnectGui shows it after the "connect to" title.
     */
    protected abstract int getDefaultDeviceName();

    /**
     * Shows the scanner fragment.
     */
    private void showDeviceScanningDialog(UUID filter, boolean isCustomUUID, String nameFilter) {
        // The scanner reports back through onDeviceSelected or onDialogCanceled.
        final ScannerFragment dialog = ScannerFragment.getInstance(this, filter, isCustomUUID, nameFilter);
        dialog.show(getFragmentManager(), "scan_fragment");
    }

    private void ensureBLESupported() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.no_ble, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    protected boolean isBLEEnabled() {
        // Re-reads the system adapter on every call. isBLEEnabled returns false both when
        // Bluetooth is off and when there is no adapter.
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    protected void showBLEDialog() {
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Opens the system dialog that asks the user to turn Bluetooth on.
        startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
    }

    protected void hideGetSensor() {
        // Removes the "get sensor" entry once a sensor is bound. It is not added back later.
        Preference getSensorPref = findPreference(R.string.get_sensor_key);
        if (getSensorPref != null)
            getPreferenceScreen().removePreference(getSensorPref);
    }

    protected void resetGui() {
        // Keyed on the binding, not the link state. A bound but still-connecting service already
        // gets the connected layout, with the disconnect title and the profile shown as REV or
        // CSC.
        if (mService == null) {
            // 没有连接时
            handleDisconnectGui();
        } else {
            // 已经连接时
            hideGetSensor();
            mFindConnectButton.setTitle(getString(R.string.settings_sensor_disconnect_title) + " " + mService.getDeviceName());
            mFindConnectButton.setEnabled(true);
            mUnpairButton.setEnabled(true);
            mSensorProfileView.setEnabled(true);
            mSensorProfileView.setTitle(getString(R.string.profile) + ": " + (mService.isRevProfile() ? "REV " : "CSC "));
        }
        // Any progress dialog is dismissed on every path, which is how the connecting dialog from
        // showProgress closes once the connection state becomes known.
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    protected void handleDisconnectGui() {
        // Without a stored address the screen offers "find sensor" and disables unpair and
        // profile. With one, it offers "connect to" plus the default name and keeps unpair
        // enabled.
        if (getDeviceAddress() == null) {
            mFindConnectButton.setTitle(R.string.find_sensor);
            mFindConnectButton.setEnabled(true);
            mUnpairButton.setEnabled(false);
            mSensorProfileView.setEnabled(false);
            mSensorProfileView.setTitle(R.string.profile);
        } else {
            mFindConnectButton.setTitle(getString(R.string.settings_sensor_connect_to_title) + " " + getString(getDefaultDeviceName()));
            mFindConnectButton.setEnabled(true);
            mUnpairButton.setEnabled(true);
        }
        // Both variants reset version and battery to "not available".
        updatePreferenceTitle(mSensorVersionView, R.string.settings_sensor_firmware_title, getString(R.string.not_available));
        updatePreferenceTitle(mBatteryLevelView, R.string.settings_sensor_battery_title, getString(R.string.not_available));
    }

    protected void updateListPreferenceTitle(final ListPreference p, final int basicTitle) {
        // Posted so it can be called from any thread. The title becomes the base title, a space
        // and the currently selected entry text.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                CharSequence entry = p.getEntry();
                p.setTitle(getString(basicTitle) + " " + entry);
            }
        });
    }

    protected void updatePreferenceTitle(final Preference p, final int basicTitle, final String addon) {
        // Example: a base title resolving to "Battery" with addon "80" becomes "Battery: 80". The
        // title is set on the main thread, after work already queued on mHandler.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                p.setTitle(getString(basicTitle) + ": " + addon);
            }
        });
    }

    // Tells the scanner whether this screen is active
    private void notifyScan(Boolean started) {
        if (ApplConfig.DEBUG)
            Log.d(TAG, "scanner broadcast started " + started);
        // Sends a local broadcast with an on/off flag and this screen's device type. It is sent
        // with true from onCreate and with false from onDestroy.
        final Intent intent = new Intent("no.nordicsemi.android.nrftoolbox.BROADCAST_SCANNER");
        intent.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_SCANNER_ON", started);
        intent.putExtra(BleProfileService.EXTRA_DEVICE_TYPE, getDeviceType());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    protected abstract void onServiceBinded(E binder);

    protected abstract void onServiceUnbinded();

    public abstract void onServicesDiscovered(boolean optionalServicesFound);

    /**
     * ASync task that performs the Nordic Firmware Upload
     */
    protected class FirmwareUpdateAsyncTask extends AsyncTask<String, Integer, Integer> {
        private static final int RESULT_FAIL = 0;
        private static final int RESULT_OK = 1;
        /**
         * Set to RESULT_FAIL in onPreExecute and changed on the main thread before the signal. The
         * background thread reads it after await has reacquired dfuLock.
         */
        private int mUploadResult;
        private final BroadcastReceiver mDfuUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                final String action = intent.getAction();
                if (DfuBaseService.BROADCAST_PROGRESS.equals(action)) {
                    // A progress value without an extra reads as 0, and missing part counts read
                    // as 1 of 1.
                    final int progress = intent.getIntExtra(DfuBaseService.EXTRA_DATA, 0);
                    final int currentPart = intent.getIntExtra(DfuBaseService.EXTRA_PART_CURRENT, 1);
                    final int totalParts = intent.getIntExtra(DfuBaseService.EXTRA_PARTS_TOTAL, 1);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateProgressBar(progress, currentPart, totalParts, false);
                        }
                    });
                } else if (DfuBaseService.BROADCAST_ERROR.equals(action)) {
                    // Error codes are sent through the same updateProgressBar path with error set
                    // to true.
                    final int error = intent.getIntExtra(DfuBaseService.EXTRA_DATA, 0);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateProgressBar(error, 0, 0, true);
                        }
                    });
                }
            }
        };

        /**
         * The result is stored before the signal is posted, so the woken background thread returns
         * RESULT_OK.
         */
        private void onTransferCompleted() {
            mUploadResult = RESULT_OK;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        dfuLock.lock();
                        dfuCondition.signal();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        dfuLock.unlock();
                    }
                }
            });
        }

        private void onTransferFailed() {

            mUploadResult = RESULT_FAIL;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        dfuLock.lock();
                        dfuCondition.signal();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        dfuLock.unlock();
                    }
                }
            });
        }

        /**
         * Runs on the main thread. Named DFU states set a status message; COMPLETED signals
         * success; the other values are percentages or, when error is set, failure codes.
         */
        private void updateProgressBar(int progress, int part, int total, boolean error) {
            if (ApplConfig.DEBUG)
                Log.d(TAG, "updateProgressBar: " + progress + ", part=" + part + ", total=" + total + ", error=" + error);
            switch (progress) {
                case DfuBaseService.PROGRESS_CONNECTING:
                    updateProgress(getString(R.string.dfu_status_connecting));
                    break;
                case DfuBaseService.PROGRESS_STARTING:
                    // The indeterminate dialog is replaced by a 0–100 horizontal bar before the
                    // upload starts sending data.
                    showProgressBarDialog();
                    updateProgress(getString(R.string.dfu_status_starting));
                    break;
                case DfuBaseService.PROGRESS_VALIDATING:
                    updateProgress(getString(R.string.dfu_status_validating));
                    break;
                case DfuBaseService.PROGRESS_DISCONNECTING:
                    updateProgress(getString(R.string.dfu_status_disconnecting));
                    break;
                case DfuBaseService.PROGRESS_COMPLETED:
                    updateProgress(getString(R.string.dfu_status_completed));
                    onTransferCompleted();
                    break;
                // Waits 200 ms before reporting failure. The Handler belongs to the main thread,
                // where this switch runs.
                case -7:
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            onTransferFailed();
                        }
                    }, 200);
                    break;
                case -3:
                    updateProgress(getString(R.string.dfu_status_switching_to_dfu));
                    break;
                default:
                    // An error shows a toast and wakes the waiting thread with RESULT_FAIL.
                    // Otherwise the value moves the bar and also appears as the message text.
                    if (error) {
                        showErrorMessage(progress);
                        onTransferFailed();
                    } else {
                        updateProgress(progress);
                        updateProgress(getString(R.string.progress, progress));
                    }
                    break;
            }
        }

        /**
         * Both overloads do nothing when no dialog is showing.
         */
        private void updateProgress(String message) {
            if (mProgress != null)
                mProgress.setMessage(message);
        }

        private void updateProgress(int progress) {
            if (mProgress != null)
                mProgress.setProgress(progress);
        }

        private void showProgressBarDialog() {
            // The earlier dialog is closed before it is replaced, so it cannot stay on screen with
            // no reference left to it.
            dismissProgress();
            mProgress = new ProgressDialog(BleProfileServiceReadyActivity.this);
            mProgress.setTitle(R.string.message_sensor_firmware_updating);
            mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgress.setIndeterminate(false);
            mProgress.setMax(100);
            mProgress.setProgress(0);
            mProgress.setCancelable(false);
            mProgress.show();
        }

        private void showErrorMessage(final int code) {
            // The code is masked with ~0x3000 before display. Example: 0x3085 & ~0x3000 = 0x85,
            // which is shown as 133.
            showToast("Upload failed: " + GattError.parse(code) + " (" + (code & ~0x3000) + ")");
        }

        private IntentFilter makeDfuUpdateIntentFilter() {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(DfuBaseService.BROADCAST_PROGRESS);
            intentFilter.addAction(DfuBaseService.BROADCAST_ERROR);
            intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_LOG");
            return intentFilter;
        }

        @Override
        protected void onPreExecute() {
            // A 600-second wait that ends with no completion or failure signal therefore returns
            // failure.
            mUploadResult = RESULT_FAIL;
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(BleProfileServiceReadyActivity.this);
            // Registered before doInBackground starts the upload, so no early progress broadcast
            // is missed.
            broadcastManager.registerReceiver(mDfuUpdateReceiver, makeDfuUpdateIntentFilter());
            {
                if (mProgress != null)
                    mProgress.dismiss();
                mProgress = new ProgressDialog(BleProfileServiceReadyActivity.this);
                mProgress.setCancelable(false);
                mProgress.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.settings_button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                // The dialog left on screen is the one from ProgressDialog.show, with the
                // battery-replacement message. onProgressUpdate and updateProgressBar later change
                // its text.
                mProgress = ProgressDialog.show(BleProfileServiceReadyActivity.this, getString(R.string.settings_sensor_button_upadate_firmware),
                        getString(R.string.message_sensor_firmware_replace_battery));
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is a string resource ID, published from doInBackground.
            if (mProgress != null && values.length > 0) {
                mProgress.setMessage(getString(values[0]));
            }
        }

        @Override
        protected Integer doInBackground(String... params) {

            // first wait for the sensor to disconnect
            while (true) {
                try {
                    Log.i(TAG, "FirmwareUpdateAsyncTask: waiting for device to disconnect");
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // mDeviceName is volatile, so this background read sees the null written on the
                // main thread by the disconnection handlers. An interrupted sleep is only logged,
                // and the loop keeps polling once per second.
                if (mDeviceName == null)
                    break;
            }

            // show the connecting message, then start the upload and wait for it to finish
            this.publishProgress(R.string.message_sensor_firmware_connecting_dfu);
            // dfuLock is held across startUpload and into await. The signalling runnable cannot
            // take the lock until await releases it, so a signal cannot slip in between starting
            // the upload and starting to wait.
            dfuLock.lock();
            try {
                startUpload();
                // The boolean result is ignored. On timeout the method returns mUploadResult as it
                // stands, which is RESULT_FAIL unless completion was recorded.
                dfuCondition.await(600, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return RESULT_FAIL;
            } finally {
                dfuLock.unlock();
            }
            Log.i(TAG, "FirmwareUpdateAsyncTask: done " + mUploadResult);
            return mUploadResult;
        }

        @Override
        protected void onPostExecute(Integer result) {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(BleProfileServiceReadyActivity.this);
            // The DFU receiver is removed before any dialog is shown, so late progress broadcasts
            // no longer touch mProgress.
            broadcastManager.unregisterReceiver(mDfuUpdateReceiver);
            dismissProgress();

            // Integer result is unboxed for the comparison, so only the value 1 counts as success.
            if (result == RESULT_OK) {
                if (isSensorTypeChanged()) {
                    new AlertDialog.Builder(BleProfileServiceReadyActivity.this).setTitle(R.string.change_sensor_type_done).setMessage(R.string.message_sensor_type_changed_instruction)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // After a type change the stored sensor is forgotten and the
                                    // sensor list is shown, with FLAG_ACTIVITY_CLEAR_TOP clearing
                                    // the activities above it.
                                    onUnpairClicked();
                                    final Intent mIntent = new Intent(BleProfileServiceReadyActivity.this, SensorsListActivity.class);
                                    mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(mIntent);
                                    finish();
                                }
                            }).create().show();
                } else {
                    new AlertDialog.Builder(BleProfileServiceReadyActivity.this).setTitle(R.string.message_sensor_firmware_update_succeed)
                            .setMessage(R.string.message_sensor_firmware_completed_instruction).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // After a plain update, a scan waits for the sensor to advertise its
                            // normal, non-DFU name again.
                            mBluetoothAdapter.startLeScan(refreshNameScanCallback);
                        }
                    }).create().show();
                }

            } else {
                new AlertDialog.Builder(BleProfileServiceReadyActivity.this).setTitle(R.string.message_sensor_firmware_update_failed)
                        .setMessage(R.string.message_sensor_firmware_update_failed_instruction).setPositiveButton(R.string.button_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry goes back to scanning for the DFU sensor, which starts a new
                        // upload task when found.
                        scanForDfuSensor();
                    }
                }).setNegativeButton(R.string.settings_button_cancel, null).create().show();
            }
        }
    }
}
