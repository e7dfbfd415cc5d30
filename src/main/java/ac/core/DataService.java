package ac.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import vc.core.R;

/**
 * Started service whose teardown ends the whole process; local clients bind to it to reach its
 * LifecycleManager.
 */
public class DataService extends Service
{
    private static final String	tag	= "DataService";
    
    /***************************************************
     * DATA MEMBERS
     **************************************************/
    private NotificationManager mNM;
    /**
     * Set true on every onCreate; clients may clear it with setNew to mark this instance as
     * already seen.
     */
    private boolean newInstance = true;
    
    /**
     * The same binder is returned for every bind, so all local clients reach this one service
     * instance.
     */
    private final IBinder mBinder = new LocalBinder();
    
    /***************************************************
     * BINDINGS AND INHERITANCE
     **************************************************/
    
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
        
    /***************************************************
     * PUBLIC METHODS
     **************************************************/
    public boolean isNew()
    {return newInstance;}
    
    public void setNew(boolean isNew)
    {newInstance = isNew;}
    
    public void setLifecycleManager(LifecycleManager mgr)
    {manager = mgr;}
    
    public LifecycleManager getLifecycleManager()
    {return manager;}
    
    /***************************************************
     * SERVICE METHODS
     **************************************************/
    @Override
    public void onCreate()
    {
        newInstance = true;
        super.onCreate();
    }
    
    @Override
    public void onStart(Intent intent, int startId)
    {
        super.onStart(intent, startId);
        
        if (SettingsManager.DEBUG) 
            Log.i(tag, "onStart():!!!!!!!");
        
        // Fetched here rather than in onCreate, so it stays null for a service that was only
        // bound; onDestroy checks for that.
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        
        // Display a notification about us starting.  We put an icon in the status bar.
        showNotification();
    }

    @Override
    public void onDestroy()
    {
        // Null when no manager was ever set.
        if (manager != null)
            manager.destroyWorkingThreads();
        
        if (mNM != null)
            mNM.cancelAll();
        
        Log.d(tag, "AS service destroyed");
        
        super.onDestroy();
        // Ends the process after the service teardown; nothing placed after this line would run.
        System.exit(0);
    }

    /**
     * Show a notification while this service is running.
     */
    private void showNotification()
    {
        // The same text is used for the ticker and the expanded notification
        CharSequence text = getString(R.string.app_name) + " " + getString(R.string.message_service_started);
        
        // Set the icon, scrolling text and timestamp
        Notification notification = new Notification(
                R.drawable.favicon
                , text
                , System.currentTimeMillis());
        // Ongoing, so the user cannot dismiss the notification while the service runs.
        notification.flags = Notification.FLAG_ONGOING_EVENT;

        // The PendingIntent to launch our activity if the user selects this notification
        Intent intent = new Intent(this, DataScreen.class);
        // Brings an existing DataScreen at the top of the stack forward instead of creating a
        // second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(
                this
                , 0
                , intent
                , 0);

        // Set the info for the views that show in the notification panel.
        notification.setLatestEventInfo(
                this
                , getString(R.string.app_name)
                , text
                , contentIntent);

        // Send the notification.
        mNM.notify(R.string.app_name, notification);
    }

    /**
     * Binder giving local clients access to this service.
     */
    public class LocalBinder extends Binder
    {
        public DataService getService()
        {return DataService.this;}
    }
    
    private LifecycleManager manager;
}
