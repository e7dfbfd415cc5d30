/*
 * Runs the ANT channel service for as long as ANT is enabled in AntPreferences. start binds to
 * ChannelService (starting it first), and stop clears the channels, unbinds and stops it. Once the
 * service connects, a listener is registered and a watcher thread waits up to 600 ms for the
 * service to report whether channels may be added. A report opens one channel per enabled sensor
 * preference. With no report while still started, an intent with action BROADCAST_CHANNEL_ALLOWED
 * and "allow" false is sent. mChannelService, mChannelServiceBound and isStarted are the shared
 * state between these callbacks.
 */
package somo.android.ant;

import ac.core.LifecycleManager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.dsi.ant.channel.ChannelNotAvailableException;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import somo.common.ApplConfig;
import somo.common.data.DataProvider;
import somo.common.data.DataProviderObserver;
import somo.common.data.DataProviderStateListener;

public class AntConnector extends DataProvider implements DataProviderStateListener
{
    public static final String TAG = AntConnector.class.getSimpleName();

    /**
     * Set in onServiceConnected and set to null on unbind or disconnect; clearAllChannels and
     * manageChannel check it for null before each use.
     */
    private ChannelService.ChannelServiceComm mChannelService;
    /**
     * True only after a successful bindService with no unbind since; start checks it so repeated
     * calls do not bind twice.
     */
    private boolean mChannelServiceBound = false;
    /**
     * Action of the broadcast sent with a boolean "allow" extra when the service gives no channel
     * report in time; AntPreferences registers a receiver for it.
     */
    public final static  String BROADCAST_CHANNEL_ALLOWED = "BROADCAST_CHANNEL_ALLOWED";
    /**
     * Set by start and cleared by stop; the watcher thread reads it so a timeout after stop sends
     * no broadcast.
     */
    private boolean isStarted;
    /**
     * Application context taken when the connector is created; it is used to start, bind and stop
     * the service and to send the broadcast.
     */
    private Context context=LifecycleManager.applicationContext;
	public AntConnector(DataProviderObserver dataListener)
	{
		super(dataListener, 7);
	}

    /**
     * The three DataProviderStateListener callbacks do nothing here.
     */
    @Override
    public void providerActivated()
    {

    }

    @Override
    public void providerFailed()
    {

    }

    @Override
    public void providerClosed()
    {

    }

    @Override
    public void start()
    {
        // While the ANT preference is off this does nothing and leaves isStarted unchanged;
        // channels are opened later, from onAllowAddChannel, not here.
        if( AntPreferences.isEnableAnt() )
        {
            isStarted = true;
            Log.d(TAG, "starting Ant");
            if (!mChannelServiceBound)
                doBindChannelService();
        }
        else
        {
            Log.d(TAG, "Ant disabled, skipping start");
        }

    }

    @Override
    public void stop()
    {
        isStarted = false;
        Log.d( TAG, "stopping" );
        // Channels must be cleared before unbinding, because doUnbindChannelService sets
        // mChannelService to null and clearAllChannels would then have nothing to call.
        clearAllChannels();
        doUnbindChannelService();
        // The service was also started with startService, so unbinding alone does not end it;
        // stopService does.
        context.stopService(new Intent(context, ChannelService.class));
    }



    private void doBindChannelService()
    {
        if( ApplConfig.DEBUG )
            Log.v(TAG, "doBindChannelService...");
        // Before we can bind to the channel service we must start the service
        // so that when all the activities that are binding unbind the service
        // is still running
        Intent bindIntent = new Intent(context, ChannelService.class);
        context.startService(bindIntent);
        // bindService returns false when binding fails; the connection callback then never comes
        // and the flag stays false, so a later start tries again.
        mChannelServiceBound = context.bindService(bindIntent, mChannelServiceConnection, Context.BIND_AUTO_CREATE);
        if (!mChannelServiceBound)
            doUnbindChannelService();
        if( ApplConfig.DEBUG )
            Log.i(TAG, "  Channel Service binding = " + mChannelServiceBound);

        if( ApplConfig.DEBUG )
            Log.v(TAG, "...doBindChannelService");
    }

    private void doUnbindChannelService()
    {
        if( ApplConfig.DEBUG )
            Log.v(TAG, "doUnbindChannelService...");
        if (mChannelServiceBound)
        {
            LifecycleManager.applicationContext.unbindService(mChannelServiceConnection);
            mChannelServiceBound = false;
            // an unbind brings no onServiceDisconnected: the service is dropped here
            mChannelService = null;
        }
        if( ApplConfig.DEBUG )
            Log.v(TAG, "...doUnbindChannelService");
    }




    /**
     * Closes channels but keeps the binding; does nothing when the service is not connected.
     */
    private void clearAllChannels()
    {
        if( ApplConfig.DEBUG )
            Log.v(TAG, "clearAllChannels...");

        if (mChannelService != null)
            mChannelService.clearAllChannels();

        if( ApplConfig.DEBUG )
            Log.v(TAG, "...clearAllChannels");
    }

    /**
     * Each device type is opened or closed by its own preference, so calling this again after a
     * change brings the channels in line with current settings; types 4, 1, 2, 3 and 5 are paired
     * with power, HRM, speed, cadence and speed-cadence.
     */
    private void openAntChannels()
    {
        Log.i(TAG, "openAntChannels(): do it, " + AntPreferences.isEnableAnt());
        if( AntPreferences.isEnableAnt() )
        {
            manageChannel(4, AntPreferences.isEnablePower());
            manageChannel(1, AntPreferences.isEnableHrm());
            manageChannel(2, AntPreferences.isEnableSpeed());
            manageChannel(3, AntPreferences.isEnableCadence());
            manageChannel(5, AntPreferences.isEnableSpeedCadence());
        }
        else
            Log.i(TAG, "openAntChannels(): ant disabled, skipping");
    }


    private ServiceConnection mChannelServiceConnection = new ServiceConnection(){
        public void onServiceConnected(ComponentName className, IBinder service) {
            if (ApplConfig.DEBUG) Log.v(TAG, "mChannelServiceConnection.onServiceConnected...");
            // Set up the service connection listener
            mChannelService = (ChannelService.ChannelServiceComm) service;

            // If the service does not report whether channels may be added
            // within the timeout, broadcast that ANT channels are not allowed
            final Lock lock = new ReentrantLock();
            final Condition condition = lock.newCondition();
            // Set with the signal, so a signal given before the watcher waits is not lost.
            final boolean[] allowed = {false};
            // allowed[0] is read under the lock before awaiting, so a report that signalled before
            // the wait still counts; await returns false after 600 ms without a signal, leaving
            // fine false.
            new Thread()
            {
                @Override
                public void run()
                {
                    boolean fine = false;
                    try
                    {
                        lock.lock();
                        fine = allowed[0] || condition.await(600, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e)
                    {
                        // Returning here still runs the finally block, so an interrupt while
                        // started also sends the not-allowed broadcast.
                        return;
                    } finally
                    {
                        lock.unlock();
                        // Broadcast only when no report came and the connector is still started.
                        if (!fine && isStarted )
                        {
                            Intent intent = new Intent(BROADCAST_CHANNEL_ALLOWED);
                            intent.putExtra("allow", false);
                            context.sendBroadcast(intent);
                        }
                    }

                }
            }.start();






            final ChannelService.ChannelChangedListener channelChangedListener=new ChannelService.ChannelChangedListener() {
                @Override
                public void onChannelChanged(ChannelInfo channelInfo) {

                }
                @Override
                public void onAllowAddChannel(final boolean allowChannel)
                {
                    // Any report releases the watcher, whatever allowChannel is, and the channels
                    // are then opened according to the preferences.
                    try
                    {
                        lock.lock();
                        allowed[0] = true;
                        condition.signalAll();
                    }
                    finally
                    {
                        lock.unlock();
                    }


                    if (ApplConfig.DEBUG)     Log.d(TAG, "onAllowChannel(): " + allowChannel);
                    openAntChannels();
                }

            };

            mChannelService.setOnChannelChangedListener(channelChangedListener);
            boolean allowAcquireChannel = mChannelService.isAddChannelAllowed();

            if (ApplConfig.DEBUG) Log.v(TAG, "...mChannelServiceConnection.onServiceConnected "
                    + mChannelService + " " + allowAcquireChannel);
        }

        // Only the service reference is dropped here; mChannelServiceBound is left unchanged.
        public void onServiceDisconnected(ComponentName className) {
            if (ApplConfig.DEBUG) Log.v(TAG, "mChannelServiceConnection.onServiceDisconnected...");
            // Unset anything related to the service
            mChannelService = null;

            if (ApplConfig.DEBUG) Log.v(TAG, "...mChannelServiceConnection.onServiceDisconnected");
        }
    };




    /**
     * Opens the channel for deviceType when enable is true and closes it otherwise; if the service
     * is not connected the call is only logged and ignored.
     */
    public void manageChannel(int deviceType, boolean enable)
    {
        // The channel service is not bound (ANT stopped or not yet connected)
        if (mChannelService == null)
        {
            Log.d(TAG, "manageChannel(): channel service not connected, type " + deviceType);
            return;
        }
        if( enable )
        {
            try
            {
                mChannelService.addNewChannel(deviceType);
                Log.d(TAG, "manageChannel(): opened channel type " + deviceType);
            }
            catch (ChannelNotAvailableException e)
            {
                // A channel that cannot be acquired is logged and skipped; the channel list is
                // still logged after it.
                Log.e(TAG, "manageChannel() add channel failed " + deviceType);
            }
        }
        else
        {
            mChannelService.closeChannel(deviceType);
            Log.d(TAG, "manageChannel(): closed channel of type " + deviceType);
        }
        Log.d(TAG, "manaageChannel(): channelList: " + mChannelService.getChannelControllerList());
    }





    /**
     * False closes every channel but keeps the service bound; true opens channels per the current
     * preferences.
     */
    public void manageChannels(boolean enable)
    {
        if (enable)
        {
           openAntChannels();
        }
        else
        {
           clearAllChannels();
        }
    }
}
