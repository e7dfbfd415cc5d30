package somo.android.sensor.metawatch;

import ac.core.LifecycleManager;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.veldetor.localnetwork.PacketParser;

import java.io.Closeable;
import java.util.Arrays;
import java.util.Collection;

import org.metawatch.manager.Application;
import org.metawatch.manager.MetaWatchService;
import org.metawatch.manager.Protocol;

import somo.common.data.DataBean;
import somo.common.data.DataLogItem;
import somo.common.data.DataProvider;
import somo.common.data.DataProviderSubscriber;

/**
 * Class which controls the Metawatch service and updates its display with rendered data log items.
 * 
 */

public class MetawatchManager implements DataProviderSubscriber, Closeable, Runnable
{
  private static final String TAG = "MetawatchManager";
  
  private static final int MESSAGE_UPDATE = 0;
  
  private static final int MESSAGE_CLOSE = 1;
  
  private volatile boolean connected;

  /** The thread rendering for the current connection; an earlier one ends when it sees another here. */
  private volatile Thread renderThread;

  private String address;

  private Handler mHandler = new Handler();
  
  /**
   * Singleton instance
   */
  public static final MetawatchManager INSTANCE = new MetawatchManager();
  
  /**
   * This method attempts to connect to Metawatch which is associated with provided address.
   * If there is already an existing active connection to another address,
   * previous connection will be closed and a new connection attempt will be started.
   * 
   * @param addr Device address
   * @return indication if connection was successfully started
   */
  public boolean connect(String addr)
  {
    boolean result = false;
    // Needs an address of at least 8 characters. Returns false without doing anything when already
    // connected to the same address, compared ignoring case.
    if (addr != null && addr.length() >= 8 && (!connected || !addr.equalsIgnoreCase(address)))
    {
      // Closes the connection to the previous address (its service and looper) before starting it
      // for the new one.
      if (connected)
        close();

      // The address is set before startService.
      MetaWatchService.Preferences.watchMacAddress = addr;
      Log.d(TAG, "connecting " + addr);
      LifecycleManager.applicationContext.startService(new Intent(LifecycleManager.applicationContext, MetaWatchService.class));

      connected = true;
      address = addr;
      MetawatchPreferences.setMetawatchAddress(addr);

      // Renders a packet to the watch display once a second while connected
      Runnable r = new Runnable()
      {
        @Override
        public void run()
        {
          Application.startAppMode();
          Protocol.updateDisplay(1);
          int p = 0;
          PacketParser pp = new PacketParser();
          while (connected && renderThread == Thread.currentThread())
          {
            p++;
            DataLogItem logItem = new DataLogItem();
            logItem = pp.parsePacket(logItem, pp.buildPacket());
            
            Bitmap lcdBitmap = Protocol.createVCBitmapFromDataLogItem(LifecycleManager.applicationContext, logItem);
            Protocol.sendLcdBitmap(lcdBitmap, 1);
            Protocol.updateDisplay(1);
            
            Log.d("TEST", "Should be updated now - " + p);
            try
            {
              Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
              e.printStackTrace();
            }
          }
        }
      };
      Thread t = new Thread(r);
      renderThread = t;
      t.start();

      // A separate looper thread. mHandler is replaced on that thread, so MESSAGE_CLOSE reaches it
      // only once its handler exists.
      new Thread(this).start();

      result = true;
    }
    return result;
  }

  @Override
  public void run()
  {
    Looper.prepare(); // This associates Looper and MessageQueue with thread

    mHandler = new Handler()
    {
      public void handleMessage(Message msg)
      {
        switch(msg.what)
        {
        case MESSAGE_CLOSE:
          // Quitting ends Looper.loop() and so ends the thread started in connect().
          Looper.myLooper().quit(); // this terminates the event loop thread
          break;
        default:
          break;
        }
      }
    };

    Looper.loop();
  }
  
  @Override
  public void dataUpdated(DataBean data, DataProvider dataProvider)
  {
    
  }

  @Override
  public Collection<Integer> getDataTypes()
  {
    // Subscribes to data type 13, the same type MetawatchPreferences uses.
    return Arrays.asList(new Integer[] {13});
  }
  
  @Override
  public int getOrder()
  {
    return 0;
  }
  
  public boolean isConnected()
  {
    return connected;
  }

  public void setConnected(boolean connected)
  {
    this.connected = connected;
  }

  public String getAddress()
  {
    return address;
  }

  public void setAddress(String address)
  {
    this.address = address;
  }

  @Override
  public void close()
  {
    // Does nothing when not connected. Clearing connected stops the render loop after its current
    // sleep.
    if(connected)
    {
      connected = false;
      LifecycleManager.applicationContext.stopService(new Intent(LifecycleManager.applicationContext, MetaWatchService.class));
      if(mHandler != null)
        mHandler.obtainMessage(MESSAGE_CLOSE).sendToTarget();
    }
  }
  
}
