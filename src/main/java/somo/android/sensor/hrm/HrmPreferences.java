/*
 * Settings screen for the heart rate monitor. One item finds, connects or disconnects the sensor,
 * depending on whether an address is stored and whether the provider is connected. A second item
 * removes the stored sensor after a confirmation dialog. The sensor's name and address live in
 * ApplConfig and are written to the SettingsManager preferences when a find or connect activity
 * returns RESULT_OK. resetView() rebuilds both items from that state on every resume and after
 * each disconnect or unpair.
 */
package somo.android.sensor.hrm;

import ac.core.LifecycleManager;
import ac.core.SettingsManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Collection;

import somo.android.sensor.BluetoothDeviceReceiver;
import somo.android.sensor.BluetoothSensor;
import somo.android.sensor.ConnectSensor;
import somo.android.sensor.FindSensor;
import somo.android.sensor.SensorConnectionFactory;
import somo.common.ApplConfig;
import somo.common.data.DataBean;
import somo.common.data.DataProvider;
import somo.common.data.DataProviderSubscriber;

import vc.core.R;

public class HrmPreferences extends PreferenceActivity implements Preference.OnPreferenceClickListener, DataProviderSubscriber {

    /**
     * Keys under which the sensor name and address are saved through SettingsManager.
     */
    public static final String PREFERENCE_NAME = "HRM_NAME";
    public static final String PREFERENCE_ADDRESS = "HRM_ADDRESS";
    private static final String TAG = "HrmPreferences";
    private String sensorName;
    private Preference mFindSensor;
    private Preference mUnpairSensor;
    private final LifecycleManager mLifecycleManager = LifecycleManager.INSTANCE;
    /**
     * Looked up when the activity object is built, so provider 4 must already be registered as an
     * HrmConnector by then.
     */
    private HrmConnector mHrm = (HrmConnector) mLifecycleManager.getDataProviderManager().getProvider(4);
    private Handler mHandler;

    public HrmPreferences() {
        // Activities are constructed on the main thread, so this handler posts to the main looper.
        mHandler = new Handler();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the preference items are inflated from hrm_settings.
        SettingsManager.setSharedPreferencesName(this);
        addPreferencesFromResource(R.xml.hrm_settings);

        // findPreference gives null for a missing key, and the next line would then throw, so both
        // keys have to be in hrm_settings.
        mFindSensor = getPreferenceScreen().findPreference(getString(R.string.settings_hrm_find));
        mFindSensor.setOnPreferenceClickListener(this);
        mUnpairSensor = getPreferenceScreen().findPreference(getString(R.string.settings_hrm_unpair));
        mUnpairSensor.setOnPreferenceClickListener(this);
        // Registered here and removed in onDestroy, so the subscription lasts for the activity's
        // whole life.
        mLifecycleManager.getDataProviderManager().registerDataProviderSubscriber(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLifecycleManager.getDataProviderManager().unregisterDataProviderSubscriber(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on resume makes the titles reflect the outcome of the find or connect
        // activity that just closed.
        resetView();

    }

    private void resetView() {
        sensorName = ApplConfig.getHrmName();
        if (sensorName == null) {
            sensorName = getString(R.string.settings_hrm_name_noname);
        }
        String sensorAddress = ApplConfig.getHrmAddress();
        if (sensorAddress == null) {
            mFindSensor.setTitle(R.string.settings_hrm_find_title);
            // With no address there is nothing to unpair, so that item is disabled.
            mUnpairSensor.setEnabled(false);
        } else {
            // Example: with an address stored, a name of HR1 and a connected provider, the title
            // is the disconnect title, a space, then HR1.
            mFindSensor.setTitle(new StringBuilder()
                    .append(mHrm.isConnected() ? getString(R.string.settings_hrm_disconnect_title) : getString(R.string.settings_hrm_connect_to_title))
                    .append(" ").append(sensorName).toString());
            mUnpairSensor.setEnabled(true);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (SettingsManager.DEBUG)
            Log.d(TAG, "onActivityResult " + resultCode + " request=" + requestCode);
        switch (requestCode) {
            // discoverSensor() and connectSensor() both use this request code, so either
            // activity's result is handled here.
            case BluetoothSensor.REQUEST_CONNECT_DEVICE:
                if (resultCode == Activity.RESULT_OK) {
                    if (SettingsManager.DEBUG)
                        Log.d(TAG, "HRM is connected, recording " + ApplConfig.getHrmName() + " - " + ApplConfig.getHrmAddress());
                    Toast.makeText(this, R.string.message_sensor_connected, Toast.LENGTH_SHORT).show();

                    SettingsManager settings = LifecycleManager.INSTANCE.getSettingsManager();
                    // The name and address saved here are whatever ApplConfig holds at this point;
                    // the result Intent is not read.
                    settings.savePreference(HrmPreferences.PREFERENCE_NAME, ApplConfig.getHrmName());
                    settings.savePreference(HrmPreferences.PREFERENCE_ADDRESS, ApplConfig.getHrmAddress());
                } else {
                    Toast.makeText(this, R.string.message_sensor_retry_connect_hrm_text, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    private void disconnectSensor() {
        // stop() cancels the reader, which clears its started flag, so resetView() then shows the
        // connect title.
        mHrm.stop();
        resetView();
    }

    private void connectSensor(String deviceAddress) {
        Intent connectIntent = new Intent(this, SensorConnectionFactory.INSTANCE.getConnectHrmActivityClass());
        // NO_HISTORY keeps the connect activity out of the back stack once the user leaves it.
        connectIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        connectIntent.putExtra(ConnectSensor.EXTRA_DEVICE_ADDRESS, deviceAddress);
        connectIntent.putExtra(ConnectSensor.EXTRA_PAIRING_EXPECTED, false);
        startActivityForResult(connectIntent, BluetoothSensor.REQUEST_CONNECT_DEVICE);
    }

    private void connectIfPending() {
        // Acts only when BluetoothDeviceReceiver left a picked device pending; a device that is
        // not yet bonded stays pending for a later call.
        if (BluetoothDeviceReceiver.isDevicePickerPending) {
            BluetoothDevice device = BluetoothDeviceReceiver.mPendingDevice;
            device.getBluetoothClass();
            int bondState = device.getBondState();
            Log.i(TAG,"the bond state is " + bondState);
            switch (bondState) {
                case BluetoothDevice.BOND_BONDED:
                    // Clearing the flag first means later calls do nothing until another device is
                    // picked.
                    BluetoothDeviceReceiver.isDevicePickerPending = false;
                    ApplConfig.setHrmName(device.getName());
                    ApplConfig.setHrmAddress(device.getAddress());
                    connectSensor(device.getAddress());
                    break;
                default:
                    break;

            }

        }
    }

    private void discoverSensor() {
        Intent discoverIntent = new Intent(this, FindSensor.class);
        // Tells FindSensor that the sensor type wanted is TYPE_HR.
        discoverIntent.putExtra(BluetoothSensor.EXTRA_TYPE, BluetoothSensor.TYPE_HR);
        startActivityForResult(discoverIntent, BluetoothSensor.REQUEST_CONNECT_DEVICE);
    }

    private void unpairSensor() {
        // Disconnects before the address is cleared; once the address is cleared, resetView()
        // shows the find title and disables unpair.
        disconnectSensor();
        ApplConfig.setHrmAddress(null);
        ApplConfig.setHrmName(null);
        // The saved preferences are overwritten with null, as well as the in-memory ApplConfig
        // values.
        mLifecycleManager.getSettingsManager().savePreference(HrmPreferences.PREFERENCE_NAME, null);
        mLifecycleManager.getSettingsManager().savePreference(HrmPreferences.PREFERENCE_ADDRESS, null);
        Toast.makeText(this, R.string.settings_hrm_unpaired_title, Toast.LENGTH_LONG).show();
        resetView();
    }

    private void showError(int errorMessageId) {
        Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference == mFindSensor) {
            if (ApplConfig.getHrmAddress() == null) {
                discoverSensor();
            } else if (mHrm.isConnected()) {
                disconnectSensor();
            } else {
                connectSensor(ApplConfig.getHrmAddress());
            }
        } else if (preference == mUnpairSensor) {
            DialogFragment newFragment = new UnpairConfirmation();
            newFragment.show(getFragmentManager(), TAG);

        }
        // Returning true marks every click on this screen as handled.
        return true;
    }

    @Override
    public Collection<Integer> getDataTypes() {
        // Subscribes to type 4, the type HrmReading reports.
        return Arrays.asList(new Integer[]{4});
    }

    @Override
    public void dataUpdated(DataBean bean, DataProvider provider) {
        final HrmReading data = (HrmReading) bean;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
            }
        });

    }

    @Override
    public int getOrder() {
        return 1;
    }

    /**
     * Called from the OK button of the unpair dialog.
     */
    protected void doPositiveUnpairClick() {
        unpairSensor();
    }

    /**
     * The OK button casts getActivity() to HrmPreferences, so this dialog works only when shown
     * from that activity; Cancel closes it without changes.
     */
    public static class UnpairConfirmation extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.settings_hrm_unpair_title)
                    .setMessage(R.string.settings_sensor_find_sensor_warn)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ((HrmPreferences) getActivity()).doPositiveUnpairClick();
                                }
                            }
                    ).setNegativeButton(R.string.settings_button_cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }
}
