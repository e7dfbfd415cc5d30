/*
 * Settings screen for ANT that also holds, in static fields, the sensor switches AntConnector
 * reads when opening channels. Each change to a hooked preference updates its static flag and
 * forwards it to LifecycleManager.INSTANCE.getAntDisplay(): the main switch calls start or stop,
 * and each sensor switch calls manageChannel with its device type. Turning ANT on also registers a
 * receiver for AntConnector.BROADCAST_CHANNEL_ALLOWED, which turns ANT back off and shows a
 * dialog. In debug builds an extra entry runs a loop feeding fixed values into Protocol.
 * AntDetector caches a single check of whether the ANT service can be bound.
 */
package somo.android.ant;

import ac.core.LifecycleManager;
import ac.core.SettingsManager;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.TwoStatePreference;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.dsi.ant.AntService;

import somo.common.ApplConfig;
import somo.common.Protocol;

import vc.core.R;

public class AntPreferences extends PreferenceActivity implements Preference.OnPreferenceChangeListener
{
    private final static String TAG = AntPreferences.class.getSimpleName();

    /**
     * Off until setEnableAnt is called; the sensor flags start from string resources, where
     * Boolean.parseBoolean gives true only for "true" in any letter case, so any other text means
     * off.
     */
    private static boolean enableAnt;
    private static boolean enablePower = Boolean.parseBoolean(LifecycleManager.applicationContext
            .getString(R.string.default_ant_enable_power));
    private static boolean enableSpeed = Boolean.parseBoolean(LifecycleManager.applicationContext
            .getString(R.string.default_ant_enable_speed));
    private static boolean enableCadence = Boolean.parseBoolean(LifecycleManager.applicationContext
            .getString(R.string.default_ant_enable_cadence));
    private static boolean enableSpeedCadence = Boolean.parseBoolean(LifecycleManager.applicationContext
            .getString(R.string.default_ant_enable_speedcadence));
    private static boolean enableHrm = Boolean.parseBoolean(LifecycleManager.applicationContext
            .getString(R.string.default_ant_enable_hrm));


    public static boolean isEnableAnt()
    {
        return enableAnt;
    }
    public static void setEnableAnt(boolean b)
    {
        enableAnt = b;
    }

    public static boolean isEnablePower()
    {
        return enablePower;
    }
    public static void setEnablePower(boolean b)
    {
        Log.d("Ant", "setEnablePower " + b);
        enablePower = b;
    }

    public static boolean isEnableSpeed()
    {
        return enableSpeed;
    }
    public static void setEnableSpeed(boolean b)
    {
        enableSpeed = b;
    }

    public static boolean isEnableCadence()
    {
        return enableCadence;
    }
    public static void setEnableCadence(boolean b)
    {
        enableCadence = b;
    }
    public static boolean isEnableHrm()
    {
        return enableHrm;
    }
    public static void setEnableHrm(boolean b)
    {
        enableHrm = b;
    }

    // region Preference Activity management.
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        SettingsManager.setSharedPreferencesName(this);
        addPreferencesFromResource(R.xml.ant_settings);

        // Must follow addPreferencesFromResource, since findPreference finds only preferences
        // already on the screen.
        setListeners();

    }

    /**
     * Hooks the enable, power, speed, cadence, speed-cadence and HRM preferences to
     * onPreferenceChange.
     */
    private void setListeners()
    {
        getPreferenceScreen().findPreference(getString(R.string.settings_ant_enable)).setOnPreferenceChangeListener(this);
        getPreferenceScreen().findPreference(getString(R.string.settings_ant_enable_power)).setOnPreferenceChangeListener(this);
        getPreferenceScreen().findPreference(getString(R.string.settings_ant_enable_speedcadence)).setOnPreferenceChangeListener(this);
        getPreferenceScreen().findPreference(getString(R.string.settings_ant_enable_hrm)).setOnPreferenceChangeListener(this);
        getPreferenceScreen().findPreference(getString(R.string.settings_ant_enable_speed)).setOnPreferenceChangeListener(this);
        getPreferenceScreen().findPreference(getString(R.string.settings_ant_enable_cadence)).setOnPreferenceChangeListener(this);



        // In debug builds the added entry toggles a test: the first click starts runAntTest on a
        // new thread, and the next sets isTestOn false, which ends the loop after its current 200
        // ms sleep.
        if( ApplConfig.DEBUG )
        {
            Preference p = new Preference(this);
            p.setTitle("Run tests");
            p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {


                    if (!isTestOn)
                    {
                        Toast.makeText(AntPreferences.this, "Test started", Toast.LENGTH_LONG).show();
                        isTestOn = true;
                        new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                runAntTest();
                            }
                        }).start();
                    }
                    else
                    {
                        Toast.makeText(AntPreferences.this, "Test stopped", Toast.LENGTH_LONG).show();
                        isTestOn = false;

                    }


                    return true;
                }
            }
            );
            getPreferenceScreen().addPreference(p);

        }
    }
    /**
     * Written by the click handler and polled by the test loop as its only stop condition.
     */
    private boolean isTestOn;

    private final static int testInterval=200;
    /**
     * Every testInterval (200 ms) writes 100 as averaged speed, current cadence and heart rate
     * into Protocol; an interrupted sleep is printed and the loop carries on.
     */
    private void runAntTest()
    {
        float speed = 0;
        int rot = 0;
        int cnt = 0;

        while(  isTestOn )
        {
            cnt++;
            speed+=2.1f;
            rot++;
            Protocol.setAveragedSpeed(100f);
            Protocol.CadenceStats.setCurrentCadence(100);
            Protocol.setHeartRate(100);

            try
            {
                Thread.sleep(testInterval);
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }




    }




    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        // The cast assumes every hooked preference reports a Boolean; returning true at the end
        // lets each change be accepted.
        boolean value = (Boolean) newValue;

        if ( preference.getKey().equals( getString( R.string.settings_ant_enable ) ) )
        {

            setEnableAnt(value);

            // Turning ANT on starts the connector and registers mNotAllowedReceiver, so a missed
            // channel report while this screen is open switches the toggle back off; turning it
            // off stops the connector, which also closes all channels.
            if( value )
            {
                LifecycleManager.INSTANCE.getAntDisplay().start();
                IntentFilter intentFilter=new IntentFilter();
                intentFilter.addAction(AntConnector.BROADCAST_CHANNEL_ALLOWED);
                super.registerReceiver(mNotAllowedReceiver,intentFilter);
            }
            else
                LifecycleManager.INSTANCE.getAntDisplay().stop();
        }
        else if( preference.getKey().equals( getString( R.string.settings_ant_enable_power ) ) )
        {
            setEnablePower(value);
            LifecycleManager.INSTANCE.getAntDisplay().manageChannel(4, value);
        }
        else if( preference.getKey().equals( getString( R.string.settings_ant_enable_cadence ) ) )
        {
            // Enabling cadence (or speed below) while speed-cadence is on first switches
            // speed-cadence off. Example: speed-cadence on and cadence checked, so channel 5 is
            // closed, then channel 3 opened. Disabling leaves speed-cadence as it is.
            if( isEnableSpeedCadence() && value )
                disableSpeedCadence();

            setEnableCadence(value);
            LifecycleManager.INSTANCE.getAntDisplay().manageChannel(3, value);
        }
        else if( preference.getKey().equals( getString( R.string.settings_ant_enable_speed ) ) )
        {
            if( isEnableSpeedCadence() && value )
                disableSpeedCadence();

            setEnableSpeed(value);
            LifecycleManager.INSTANCE.getAntDisplay().manageChannel(2, value);
        }
        else if( preference.getKey().equals( getString( R.string.settings_ant_enable_speedcadence ) ) )
        {
            // Turning speed-cadence on leaves the speed and cadence settings as they are.
            setEnableSpeedCadence((Boolean) newValue);
            LifecycleManager.INSTANCE.getAntDisplay().manageChannel(5, value);
        }
        else if( preference.getKey().equals( getString( R.string.settings_ant_enable_hrm ) ) )
        {
            setEnableHrm((Boolean) newValue);
            LifecycleManager.INSTANCE.getAntDisplay().manageChannel(1, value);
        }
        return true;
    }

    /**
     * Reacts to any BROADCAST_CHANNEL_ALLOWED intent without reading its "allow" extra;
     * AntConnector sends it only with false. The saved preference, the connector, the static flag
     * and the checkbox are all set to off, then a dialog shows the HTML message with links made
     * clickable by LinkMovementMethod.
     */
    private  BroadcastReceiver mNotAllowedReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SettingsManager.INSTANCE.savePreference( getString(R.string.settings_ant_enable), false );
            LifecycleManager.INSTANCE.getAntDisplay().stop();
            setEnableAnt(false);
            ((TwoStatePreference)getPreferenceScreen().findPreference(getString( R.string.settings_ant_enable))).setChecked(false);
            TextView dialogMessage = new TextView(AntPreferences.this);
            dialogMessage.setText( Html.fromHtml( getString( R.string.settings_ant_na_message ) ) );
            dialogMessage.setMovementMethod(LinkMovementMethod.getInstance());
            dialogMessage.setTextAppearance(AntPreferences.this, android.R.style.TextAppearance_Medium);

            AlertDialog dialog = new AlertDialog.Builder(AntPreferences.this)
                    .setTitle( R.string.settings_ant_na_title )
                    .setNegativeButton( R.string.ok, null)
                    .create();
            // Padding in pixels: 20 on the left and 10 at the top, right and bottom.
            dialog.setView(dialogMessage, 20, 10, 10, 10);
            dialog.show();
        }
    };
    /**
     * Keeps the static flag, the checkbox, the saved value and channel 5 in step; called before a
     * new speed or cadence value is applied.
     */
    private void disableSpeedCadence()
    {
        CheckBoxPreference p = (CheckBoxPreference) getPreferenceScreen().findPreference( getString(R.string.settings_ant_enable_speedcadence) );

        setEnableSpeedCadence(false);
        p.setChecked(false);
        LifecycleManager.INSTANCE.getAntDisplay().manageChannel(5, false);

        SettingsManager.INSTANCE.savePreference( getString(R.string.settings_ant_enable_speedcadence), false );
    }

    public static boolean isEnableSpeedCadence()
    {
        return enableSpeedCadence;
    }
    public static void setEnableSpeedCadence(boolean enableSpeedCadence)
    {
        AntPreferences.enableSpeedCadence = enableSpeedCadence;
    }


    public  static class AntDetector
    {
        public static AntDetector INSTANCE=new AntDetector();
        private boolean checked;
        private boolean supported;
        /**
         * On the first call checked and supported are both set true before binding, so the result
         * is true unless AntService.bindService throws; a connection callback sets true again and
         * unbinds at once. Later calls return the cached flag without binding again.
         */
        public boolean isAntSupported(final Context context) {
            if (checked) {
                return supported;
            } else {
                checked = true;
                supported = true;
                try {
                    AntService.bindService(context, new ServiceConnection() {
                        @Override
                        public void onServiceDisconnected(ComponentName name) {
                        }

                        @Override
                        public void onServiceConnected(ComponentName name, IBinder service) {
                            Log.d(TAG, "Ant supported");
                            supported = true;
                            context.unbindService(this);
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "Ant not supported");
                    supported = false;
                }
                return supported;
            }
        }
    }

}
