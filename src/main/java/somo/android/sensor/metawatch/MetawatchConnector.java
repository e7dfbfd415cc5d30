/*
 * Keeps a Bluetooth link to a Metawatch open and turns its framed byte stream into
 * MetawatchReading updates. start() takes the address from MetawatchPreferences and opens a
 * BluetoothSensorConnector. On STATE_CONNECTED, its handler passes the connector to
 * start(ConnectorProxy), which runs a ConnectedThread. That thread scans for frames, refreshes the
 * shared reading and notifies the observer. A read error or a failed connect calls providerFailed,
 * which reruns start() after RETRY_PERIOD. init() has to run before any frame is parsed, because
 * the read loop writes straight into data.
 */
package somo.android.sensor.metawatch;

import ac.core.LifecycleManager;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

import somo.android.sensor.BluetoothSensor;
import somo.android.sensor.BluetoothSensorConnector;
import somo.android.sensor.SensorConnector;
import somo.common.data.DataProvider;
import somo.common.data.DataProviderObserver;
import somo.common.data.DataProviderStateListener;
import somo.phone.btcom.connection.ConnectorProxy;

public class MetawatchConnector extends DataProvider implements DataProviderStateListener
{
  
  private static final Context context = LifecycleManager.applicationContext;
  
  private ConnectedThread mConnectedThread;

  /**
   * Bound to the Looper of the thread that constructs this object, so retries posted from the read
   * thread run start() on that thread.
   */
  private Handler mHandler = new Handler();
  
  private static final String TAG = "MetawatchConnector";

  /**
   * Delay in milliseconds before providerFailed reruns start().
   */
  protected static final int RETRY_PERIOD = 15000;

  /**
   * Age in milliseconds beyond which isTimedOut reports the reading as stale.
   */
  protected static final int TIMEOUT_PACKET = 5000;
  
  private boolean connected = false;

  protected MetawatchReading data;
  
  public MetawatchConnector(DataProviderObserver dataListener)
  {
    super(dataListener, 6);
  }
  
  /**
   * Creates the shared reading and registers it with the DataProvider base; the read loop
   * overwrites this same object for every frame.
   */
  public void init()
  {
    data = new MetawatchReading();
    addDataBean(data);
    Log.d(TAG, "created");
  }
  
  public static MetawatchConnector create(DataProviderObserver dataListener)
  {
    return new MetawatchConnector(dataListener);
  }
  
  public boolean isConnected()
  {
    // True only once the read thread has a stream and has entered its loop; a thread whose stream
    // was null never sets started.
    return mConnectedThread != null && mConnectedThread.started;
  }
  
  public boolean isTimedOut()
  {
    // Before any frame the timestamp is 0, so the difference exceeds 5000 and this returns true; a
    // frame parsed 3000 ms ago gives false.
    return data == null || (System.currentTimeMillis() - data.getTimestamp()) > TIMEOUT_PACKET;
  }
  
  @Override
  public void providerActivated()
  {
    Log.i(TAG, "activated");
  }
  
  @Override
  public void providerFailed()
  {
    // Posting instead of calling start() directly spaces attempts 15 s apart; each failure
    // schedules exactly one more attempt.
    mHandler.postDelayed(new Runnable()
    {
      public void run()
      {
        start();
      }
    } , RETRY_PERIOD);
  }

  @Override
  public void providerClosed()
  {
    Log.i(TAG, "closed");
  }

  @Override
  public void start()
  {
    // Read from the static field in MetawatchPreferences, which MetawatchManager.connect sets, not
    // from the saved settings.
    String deviceAddress = MetawatchPreferences.getMetawatchAddress();

    if (BluetoothSensorConnector.DEBUG)
      Log.d(TAG, "start(): starting Metawatch connection to " + deviceAddress);

    if (deviceAddress == null)
    {
      if (BluetoothSensorConnector.DEBUG)
        Log.e(TAG, "start(): Metawatch is not set");
      return;
    }

    // A running connection is kept; a thread that failed has ended.
    if (mConnectedThread != null && mConnectedThread.started && mConnectedThread.isAlive())
    {
      if (BluetoothSensorConnector.DEBUG)
        Log.d(TAG, "start(): connection is already opened, aborting...");
      return;
    }

    // A thread that exists but is not running, because its stream failed or its loop ended, is
    // cancelled so its connector is closed before a new one is opened.
    if (mConnectedThread != null)
    {
      if (BluetoothSensorConnector.DEBUG)
        Log.d(TAG, "start(): closing connection thread");
      mConnectedThread.cancel();
    }
    
    if (BluetoothSensorConnector.DEBUG)
      Log.d(TAG, "start(): starting Metawatch connection");

    // A fresh connector on each call; the handler below captures it so that, once connected, this
    // same connector reaches the read thread.
    final SensorConnector sensorConnector = new BluetoothSensorConnector(null);
    Handler connectHandler = new Handler()
    {
      @Override
      public void handleMessage(Message msg)
      {
        switch (msg.what)
        {
        case BluetoothSensor.MESSAGE_STATE_CHANGE:
          if (BluetoothSensorConnector.DEBUG)
            Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
          switch (msg.arg1)
          {
          // Connected: the now-open connector goes to a new read thread.
          case SensorConnector.STATE_CONNECTED:
            start((ConnectorProxy) sensorConnector.getConnector());
            break;
          case SensorConnector.STATE_CONNECTING:
            Log.d(TAG, "Connecting...");
            break;
          case SensorConnector.STATE_LISTEN:
            Log.d(TAG, "Listen!");
            break;
          case SensorConnector.STATE_NONE:
            Log.d(TAG, "None");
            break;
          }
          break;
        
        case BluetoothSensor.MESSAGE_DEVICE_NAME:
          Log.d(TAG, "DeviceName: ");
          break;
        
        case BluetoothSensor.MESSAGE_FAILED_TO_CONNECT:
          // A failed connect goes through the same delayed retry as a read error.
          providerFailed();
          break;
        }
      }
    };
    sensorConnector.setHandler(connectHandler);
    BluetoothAdapter mBluetoothAdapter = null;

    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    // If the adapter is null, then Bluetooth is not supported
    if (mBluetoothAdapter == null)
    {
      // Neither this branch nor the next connects or schedules a retry, so start() has to be
      // called again later.
      Toast.makeText(context, "Bluetooth is not available", Toast.LENGTH_LONG).show();
    }
    else if (!mBluetoothAdapter.isEnabled())
    {
      // If BT is not on, request that it be enabled.
      Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
      // context rather than from an activity.
      enableIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
      context.startActivity(enableIntent);
    }
    else
    {
      sensorConnector.connect(deviceAddress);
    }
  }

  @Override
  public void stop()
  {
    // cancel() clears started first, so the read error it causes does not schedule a retry.
    if (mConnectedThread != null)
      mConnectedThread.cancel();
  }

  public void start(ConnectorProxy connector)
  {
    // Called from the STATE_CONNECTED branch above and from ConnectMetawatch.connected, each time
    // with a connector that is already open.
    mConnectedThread = new ConnectedThread(connector);
    mConnectedThread.start();
  }

  @Override
  public boolean isStarted()
  {
    return mConnectedThread != null ? mConnectedThread.started : false;
  }

  private class ConnectedThread extends Thread
  {
    private final ConnectorProxy mmConnector;
    private final InputStream mmInStream;

    /**
     * Volatile because cancel() clears it from another thread while run() checks it in its catch
     * block.
     */
    private volatile boolean started;
    
    private final int STX = 0x02;
    private final int MSGID = 0x26;
    /**
     * Also used as the payload length: 0x37 is 55, so a full frame is STX, MSGID, DLC, 55 payload
     * bytes, one more byte and ETX, 60 bytes in all, well inside the 1024-byte buffer.
     */
    private final int DLC = 0x37;
    private final int ETX = 0x03;

    public ConnectedThread(ConnectorProxy socket)
    {
      Log.d(TAG, "ConnectedThread(): starting");
      mmConnector = socket;
      InputStream tmpIn = null;

      // Get the connector input stream
      try
      {
        tmpIn = socket.getInputStream();
      }
      catch (IOException e)
      {
        // The stream stays null, and run() then reports the failure through providerFailed instead
        // of entering its loop.
        Log.e(TAG, "ConnectedThread(): temp sockets not created", e);
      }

      mmInStream = tmpIn;
      Log.d(TAG, "ConnectedThread(): finished");
    }

    public void run()
    {

      Log.d(TAG, "ConnectedThread.run(): starting");
      if (mmInStream == null)
      {
        // no stream to read: a failed connection
        providerFailed();
        return;
      }
      started = true;
      
      byte[] buffer = new byte[1024];
      
      int byteRead;
      
      int byteIndex = 0;
      
      int DLCCount = 0;
      
      // Keep listening to the InputStream while connected
      providerActivated();
      while (true)
      {
        try
        {
          // Each frame is written from the start of the buffer, overwriting bytes left by an
          // earlier or dropped frame.
          byteIndex = 0;
          do{
            byteRead = mmInStream.read();
            if (byteRead < 0)
              throw new IOException("end of stream");
          }while (byteRead != STX);
          buffer[byteIndex++] = (byte) byteRead;
          
          // If the byte after STX is not MSGID, or the one after that is not DLC, the partial
          // frame is dropped and the scan for STX starts again.
          if((byteRead = mmInStream.read()) == MSGID )
          {
            buffer[byteIndex++] = (byte) byteRead;
            byteRead = mmInStream.read();
            if(byteRead == DLC)
            {
              buffer[byteIndex++] = (byte) byteRead;
              DLCCount = byteRead;
              while ((DLCCount--) > 0)
              {
                buffer[byteIndex++] = (byte) mmInStream.read();
              }
              // The byte between the payload and ETX is stored without a check.
              buffer[byteIndex++] = (byte) mmInStream.read();
              
              // Only a frame ending in ETX reaches parseData and the observer; any other frame is
              // discarded.
              if((byteRead = mmInStream.read()) == ETX)
              {
                buffer[byteIndex++] = (byte) byteRead;
                Log.d(TAG, "mConnectedThread: read " + Integer.toString(byteIndex) + " bytes");
                data.parseData(buffer);
                getDataProviderObserver().dataUpdated(MetawatchConnector.this, null);
              }
            }
          }
          
        }
        catch (IOException e)
        {
          Log.e(TAG, "disconnected", e);
          // A read error ends this thread and schedules a reconnect, unless cancel() closed it.
          if (started)
            providerFailed();
          break;
        }
      }
      Log.d(TAG, "ConnectedThread.run(): finished");
    }

    public void cancel()
    {
      try
      {
        // Cleared before closing, so the IOException that the close raises in run() counts as a
        // shutdown, not a failure.
        started = false;
        mmConnector.closeConnection();
        // Skipped when closeConnection throws.
        providerClosed();
      }
      catch (IOException e)
      {
        Log.e(TAG, "ConnectedThread.cancel(): close() of connect socket failed", e);
      }
    }
  }

}
