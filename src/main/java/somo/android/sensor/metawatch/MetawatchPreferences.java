/*
 * Settings screen for pairing one Metawatch and connecting to it through MetawatchManager. The
 * paired name and address live in static fields that MetawatchConnector.start also reads, and
 * savePreference copies them to the settings manager. Find opens the device picker; while the
 * picker flag is set, onResume passes the picked device to connectIfPending, which connects once
 * the device is bonded. resetView picks the visible buttons from the stored address and the
 * manager's state, and runs again after most actions.
 */
package somo.android.sensor.metawatch;

import ac.core.LifecycleManager;
import ac.core.SettingsManager;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Collection;

import org.metawatch.manager.MetaWatchService;

import somo.android.sensor.BluetoothDeviceReceiver;
import somo.android.sensor.BluetoothSensor;
import somo.android.sensor.SensorPreferences;
import somo.common.data.DataBean;
import somo.common.data.DataProvider;
import somo.common.data.DataProviderSubscriber;

import vc.core.R;

/**
 * Settings for the Metawatch
 * 
 * Shows UI for selecting a paired Metawatch and connecting to it
 * 
 */

public class MetawatchPreferences extends Activity implements View.OnClickListener, DataProviderSubscriber
{
  private final LifecycleManager mLifecycleManager = LifecycleManager.INSTANCE;
  
  private MetawatchManager mMetawatch = MetawatchManager.INSTANCE;

  private Handler mHandler = new Handler();

  private Button mFindSensor;

  private Button mConnectSensor;

  private Button mUnpairSensor;

  private String sensorName;

  /**
   * Keys under which the name and address are written through the settings manager.
   */
  public static final String PREFERENCE_NAME = "METAWATCH_NAME";
  public static final String PREFERENCE_ADDRESS = "METAWATCH_ADDRESS";

  /**
   * Static, so the connector and the manager read the same values without an instance of this
   * activity; like any static, they are lost when the process ends.
   */
  private static String metawatchName;
  private static String metawatchAddress;
  
  private static final String TAG = "MetawatchPreferences";
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.metawatch_settings);
    
    mFindSensor = (Button) findViewById(R.id.settings_metawatch_find);
    mFindSensor.setOnClickListener(this);
    
    mConnectSensor = (Button) findViewById(R.id.settings_metawatch_connect_to);
    mConnectSensor.setOnClickListener(this);
    
    mUnpairSensor = (Button) findViewById(R.id.settings_metawatch_unpair);
    mUnpairSensor.setOnClickListener(this);
    
    // Registered here and removed in onDestroy, so the provider manager stops calling dataUpdated
    // on a destroyed activity.
    mLifecycleManager.getDataProviderManager().registerDataProviderSubscriber(this);
    
    resetView();
  }
  
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    mLifecycleManager.getDataProviderManager().unregisterDataProviderSubscriber(this);
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
    // While the picker flag is set, the picked device is handled and the buttons are not refreshed
    // on this resume.
    if (BluetoothDeviceReceiver.isDevicePickerPending)
    {
      if (SettingsManager.DEBUG)
        Log.d(TAG, "onResume(): pending ");
      connectIfPending();
    }
    else
    {
      resetView();
    }
  }
  
  private void resetView()
  {
    sensorName = getMetawatchName();
    if(sensorName == null)
      sensorName = getString(R.string.settings_metawatch_name_noname);
    
    String sensorAddress = getMetawatchAddress();
    // No address means nothing is paired, so only Find shows; otherwise the middle button's label,
    // Connect or Disconnect, follows MetawatchManager's current state.
    if (sensorAddress == null)
    {
      mFindSensor.setVisibility(View.VISIBLE);
      mConnectSensor.setVisibility(View.GONE);
      mUnpairSensor.setVisibility(View.GONE);
    }
    else
    {
      mFindSensor.setVisibility(View.GONE);
      mConnectSensor.setText(mMetawatch.isConnected() ? getString(R.string.settings_metawatch_disconnect_title) : getString(R.string.settings_metawatch_connect_to_title));
      mConnectSensor.setVisibility(View.VISIBLE);
      mUnpairSensor.setVisibility(View.VISIBLE);
    }
  }
  
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (SettingsManager.DEBUG)
      Log.d(TAG, "onActivityResult " + resultCode + " request=" + requestCode);
    
    switch (requestCode)
    {
    case BluetoothSensor.REQUEST_CONNECT_DEVICE:
      if (resultCode == Activity.RESULT_OK)
      {
        if (SettingsManager.DEBUG)
          Log.d(TAG, "Metawatch is connected, recording " + getMetawatchName() + " - " + getMetawatchAddress());
        Toast.makeText(this, R.string.message_sensor_connected, Toast.LENGTH_SHORT).show();
        // Saves whatever the static fields hold at this moment, which is null when nothing has set
        // them.
        mLifecycleManager.getSettingsManager().savePreference(PREFERENCE_NAME, getMetawatchName());
        mLifecycleManager.getSettingsManager().savePreference(PREFERENCE_ADDRESS, getMetawatchAddress());
      }
      else
      {
        Toast.makeText(this, R.string.message_sensor_retry_connect_text, Toast.LENGTH_LONG).show();
      }
      resetView();
      break;
    }
  }
  
  /**
   * Closes the Metawatch connection and refreshes the UI
   */
  private void disconnectSensor()
  {
    mMetawatch.close();
    resetView();
  }

  /**
   * connect returns false for a null address, one shorter than 8 characters, or the address
   * already connected, and only a true result saves it; connecting "AB" saves nothing.
   */
  private void connectSensor(String address)
  {
    MetaWatchService.Preferences.watchMacAddress = address;
    if(mMetawatch.connect(address))
      SettingsManager.INSTANCE.savePreference(PREFERENCE_ADDRESS, address);
  }
  
  private void connectIfPending()
  {
    if (!BluetoothDeviceReceiver.isDevicePickerPending)
      return;
    BluetoothDevice device = BluetoothDeviceReceiver.mPendingDevice;
    device.getBluetoothClass();
    // An unbonded device leaves the pending flag set, so the next onResume checks it again.
    int bondState = device.getBondState();
    Log.i(TAG, "the bond state is " + bondState);
    if (bondState == BluetoothDevice.BOND_BONDED)
    {
      BluetoothDeviceReceiver.isDevicePickerPending = false;
      connectSensor(device.getAddress());
    }
  }

  /**
   * Starts the device picker to select a Metawatch
   */
  private void discoverSensor()
  {
    SensorPreferences.startDevicePicker(this);
  }

  /**
   * Removes stored data, disconnects from device (if connected)
   * 
   * Resets UI
   */
  private void unpairSensor()
  {
    // Disconnecting first lets close() stop the service while connected; with the fields cleared,
    // resetView finds no address and shows only Find.
    disconnectSensor();
    setMetawatchName( null);
    setMetawatchAddress( null);
    mLifecycleManager.getSettingsManager().savePreference(PREFERENCE_NAME, null);
    mLifecycleManager.getSettingsManager().savePreference(PREFERENCE_ADDRESS, null);
    resetView();
  }
  
  private void showError(int messageId)
  {
    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
  }
  
  public void onClick(View v)
  {
    if (v == mFindSensor)
    {
      discoverSensor();
    }
    else if (v == mConnectSensor)
    {
      // The address is non-null here, because resetView hides this button when no address is
      // stored.
      if (mMetawatch.isConnected())
        disconnectSensor();
      else
        connectSensor(getMetawatchAddress());
    }
    else if(v == mUnpairSensor)
    {
      unpairSensor();
    }
  }

  @Override
  public void dataUpdated(DataBean data, DataProvider dataProvider)
  {
    // The cast assumes every bean delivered for the subscribed type is a MetawatchReading.
    MetawatchReading reading = (MetawatchReading) data;
    Log.d(MetawatchPreferences.TAG, "dataUpdated(): " + reading);
  }

  @Override
  public Collection<Integer> getDataTypes()
  {
    return Arrays.asList(new Integer[] {13});
  }

  @Override
  public int getOrder()
  {
    return 1;
  }

  public static String getMetawatchName()
  {
    return metawatchName;
  }

  public static void setMetawatchName(String metawatchName)
  {
    MetawatchPreferences.metawatchName = metawatchName;
  }

  public static String getMetawatchAddress()
  {
    return metawatchAddress;
  }

  public static void setMetawatchAddress(String metawatchAddress)
  {
    MetawatchPreferences.metawatchAddress = metawatchAddress;
  }
  
}
