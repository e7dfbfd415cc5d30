/*
 * Coordinates a session's workers around one shared DataProviderManager: createWorkerThreads
 * builds the sound handler, accelerometer reader, log scheduler, GPS listener, sensor connectors,
 * local network manager and timer data, registering each as provider or subscriber, and
 * destroyWorkingThreads closes them, drops the manager and marks the instance closed. The static
 * applicationContext and the settings and file managers must be set first, because construction
 * reads them. In between, start, stop, incLap and reset drive logging, handleChangeSport rebuilds
 * the sound strategy, and finished laps become rows of an in-memory cursor with one change
 * listener. A key-value store hands objects between callers, removing each when read.
 */
package ac.core;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Handler;
import android.util.Log;

import com.vc.ble.csc.CSCSensorListener;
import com.vc.googlefit.GoogleFitManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import somo.android.accelerometer.FreeFallHandler;
import somo.android.accelerometer.FusionListener;
import somo.android.ant.AntConnector;
import somo.android.coach.CoachPreferences;
import somo.android.coach.LocalNetworkManager;
import somo.android.file.FileManager;
import somo.android.file.LogScheduler;
import somo.android.file.trips.TripListContentProvider;
import somo.android.gps.GPSListener;
import somo.android.layout.CursorChangeListener;
import somo.android.sensor.ApplicationHandler;
import somo.android.sensor.ConnectSensor;
import somo.android.sensor.SensorConnectionFactory;
import somo.android.sensor.hrm.HrmConnector;
import somo.android.sensor.metawatch.MetawatchManager;
import somo.android.sensor.metawatch.MetawatchPreferences;
import somo.android.sound.SoundEventHandler;
import somo.common.ApplConfig;
import somo.common.ApplicationUpdater;
import somo.common.ConnectableApplicationHandler;
import somo.common.TripStats;
import somo.common.control.DistanceListener;
import somo.common.data.DataProviderManager;
import somo.common.data.TimerData;
import somo.common.data.sensor.SensorListener;
import somo.core.web.FileUploader;
import somo.phone.accelerometer.AccelerometerProxy;
import somo.phone.accelerometer.AccelerometerReader;
import somo.phone.accelerometer.CadenceCalculator;

import vc.core.R;

public class LifecycleManager
{
    private static final String TAG = "LifecycleManager";

    /**
     * Created when the class loads and shared app-wide; createWorkerThreads hands this static
     * reference, not the receiver, to ApplicationHandler.
     */
    public static LifecycleManager INSTANCE = new LifecycleManager();

    private SettingsManager  settingsManager;
    private FileManager      fileManager;
    private FileUploader     fileUploader;
    private LogScheduler     logger;
    private AccelerometerReader mAccelerometerReader;
    private SoundEventHandler soundHandler;
    private GPSListener      gps;
    private ConnectableApplicationHandler mAppHandler;
    /**
     * Both set by scheduleCadenceSounds and cancelled and nulled by cancelCadenceSounds; null
     * while no cadence sounds are scheduled.
     */
    TimerTask                cadenceTask;
    Timer                    timer;
    private long             startTime;
    private AccelerometerProxy accelerometer;
    /**
     * Set by VeloComputer.onCreate at process start; createWorkerThreads, enableGps,
     * enableAccelerometer and getFileUploader pass it to the objects they construct.
     */
    public static Context applicationContext;

    // used for storing data between in-application-flow
    private final Map<String, Object> storage        = new HashMap<String, Object>();
    
    /**
     * Hub that the providers and subscribers built in createWorkerThreads are registered with;
     * enableGps also hands it to each new GPS listener.
     */
    private DataProviderManager mDataProviderManager = new DataProviderManager();
    
    private final Handler    mHandler                = new Handler();
    
    /**
     * Finishes the parent of current and every ancestor above it; current itself is left running.
     */
    public static void closeAllBelowActivities(Activity current)
    {
        Activity below = current.getParent();
        if (below != null)
        {
            System.out.println("Below Parent: " + below.getClass());

            boolean flag = true;
            // Each pass reads the parent before finishing the activity; once past the top, below
            // is null, the next getParent call throws, and the catch ends the loop, as would any
            // other exception from finish.
            while (flag)
            {
                Activity temp = below;
                try
                {
                    below = temp.getParent();
                    temp.finish();
                }
                catch (Exception e)
                {
                    flag = false;
                }
            }
        }
    }

    
    /**
     * listeners 
     */
    private SensorListener mSensorListener;
    /**
     * Assigned in createWorkerThreads; the network manager is closed and nulled again by
     * destroyWorkingThreads.
     */
    private HrmConnector mHrmListener;
    private AntConnector mAntDisplay;
    private LocalNetworkManager mLocalNetworkManager;

    /***************************************************
     * Variables
     **************************************************/
    private volatile boolean closed = false;

    
    /**
     * @return true if application has completely closed
     */
    public boolean isClosed()
    {
        return closed;
    }
    
    public void setClosed(boolean c) {
        closed = c;
    }

    // -------------------------------------------------------------
    /**
     * Instantiate all necessary threads for processing
     * e.g. gps, sound threads, file handling, ...
     **/
    public void createWorkerThreads()
    {
        // Requires applicationContext, fileManager and settingsManager to be set first.
        // A session torn down by destroyWorkingThreads starts with a new data provider manager.
        if (mDataProviderManager == null)
            mDataProviderManager = new DataProviderManager();
        // Global config flags are reset on every createWorkerThreads call: debug output, grade and
        // accelerometer logging are switched off before any worker is built.
        ApplConfig.DEBUG = false;
        ApplConfig.setEnableGrade(false);
        ApplConfig.setAccelerometerLogOn(false);
        soundHandler = new SoundEventHandler(applicationContext, fileManager);
        
        enableAccelerometer(true);

        // update sound strategy
        if ((ApplConfig.getSport() == 2) || (ApplConfig.getSport() == 1))
            CadenceCalculator.registerFreeFallListener(new FreeFallHandler(soundHandler));
        else
            scheduleCadenceSounds();
        
        // The log scheduler has to exist before getLogScheduler is used below and before
        // enableGps, which passes it to the new GPS listener.
        logger = new LogScheduler(fileManager.getLogFolder(), this);
        mDataProviderManager.registerDataProviderSubscriber(logger);
        
        // ApplicationHandler listens to the log scheduler, while ApplicationUpdater receives
        // provider data through the manager; both share the same handler.
        mAppHandler = new ApplicationHandler(INSTANCE);
        ApplicationUpdater au = new ApplicationUpdater(mAppHandler);
        getLogScheduler().registerListener(mAppHandler);
        mDataProviderManager.registerDataProviderSubscriber(au);

        // GPS
        if (ApplConfig.isGpsEnabled())
            enableGps(true);
        
        setAirplaneMode(true, true);
        
        // Each session starts an empty lap cursor with TripListContentProvider's columns; rows
        // added by addHistoryLap must supply that many values.
        lapHistory = new MatrixCursor(TripListContentProvider.COLUMN_NAMES);
        
        mLocalNetworkManager = new LocalNetworkManager();
        // The peer name comes from the coach username setting; the manager is subscribed below
        // even when coaching is off, in which case it is left unstarted.
        mLocalNetworkManager.setName(getSettingsManager().readStringPreference(applicationContext.getString(R.string.settings_coach_username)));
        final boolean coachEnabled = CoachPreferences.isCoachEnabled();
        if (coachEnabled)
            mLocalNetworkManager.start();
        
        mDataProviderManager.registerDataProviderSubscriber(mLocalNetworkManager);
        // The factory builds the HRM connector; getHrmListener on the next line returns the field
        // just assigned.
        mHrmListener = SensorConnectionFactory.INSTANCE.createHrmConnector(mDataProviderManager);
        mDataProviderManager.addDataProvider(getHrmListener());
        mAntDisplay = new AntConnector(getDataProviderManager());
        mDataProviderManager.addDataProvider(mAntDisplay);
        
        CSCSensorListener.INSTANCE.init(applicationContext);
        
        // Timer data both feeds and consumes values through the manager, and is started only after
        // both registrations.
        TimerData timerData = new TimerData(mDataProviderManager);
        mDataProviderManager.addDataProvider(timerData);
        mDataProviderManager.registerDataProviderSubscriber(timerData);
        timerData.start();
        
        mDataProviderManager.registerDataProviderSubscriber(DistanceListener.INSTANCE);
        
        // Connects only when a watch address is stored.
        if (MetawatchPreferences.getMetawatchAddress() != null) {
            MetawatchManager.INSTANCE.connect(MetawatchPreferences.getMetawatchAddress());
        }

        // Set closed to false as threads were created
        closed = false;
    }

    // --------------------------------------------------------------
    /**
     * Destroy running threads if no longer used
     */
    public void destroyWorkingThreads()
    {
        // Assumes createWorkerThreads ran before: logger, settingsManager and lapHistory are used
        // here without null checks.
        getLogScheduler().unregisterListener(mAppHandler);
        
        if (GoogleFitManager.instance() != null)
            GoogleFitManager.instance().close();
        
        settingsManager.dumpOdometer();
        cancelCadenceSounds();
        enableGps(false);
        enableAccelerometer(false);
        if (soundHandler != null)
            soundHandler.close();
        
        CadenceCalculator.unregisterFreeFallListener();
        
        cancelCadenceSounds();
        setAirplaneMode(false, false);
        lapHistory.close();
        
        
        CSCSensorListener.INSTANCE.destroy();
        
        if (mSensorListener != null)
            mSensorListener.stop();
        
        if (mLocalNetworkManager != null) {
            mLocalNetworkManager.close();
            mLocalNetworkManager = null;
        }
        
        // Nulled after closing, so getDataProviderManager returns null until the next createWorkerThreads.
        if (mDataProviderManager != null) {
            mDataProviderManager.close();
            mDataProviderManager = null;
        }
        
        MetawatchManager.INSTANCE.close();
        
        // Written through a volatile field, so threads polling isClosed see the change without
        // locking.
        closed = true;
    }
    
    /**
     * Enabling replaces any running listener; disabling with no listener only clears the field.
     */
    public void enableGps(boolean enable)
    {
        if (enable)
        {
            enableGps(false);
            // Uses the current manager and logger, so it has to run after both exist;
            // createWorkerThreads calls it after creating the logger.
            gps = new GPSListener(applicationContext, mDataProviderManager, logger);
            gps.start();
            gps.registerSoundEventHandler(soundHandler);
        } else
        {
            if (gps != null)
            {
                gps.unregisterSoundEventHandler();
                gps.close();
            }
            gps = null;
        }
    }
    
    /**
     * called when an sport type has been changed
     */
    public void handleChangeSport()
    {
        // Tears down both sound strategies, the free-fall listener and the cadence timer, before
        // building a new handler, since the new sport selects only one of them.
        CadenceCalculator.unregisterFreeFallListener();

        if (gps != null)
            gps.unregisterSoundEventHandler();
        
        cancelCadenceSounds();
        
        soundHandler.close();
        // Runs before the new SoundEventHandler is constructed with fileManager, so construction
        // sees the updated folder state.
        fileManager.updateSoundFolder();
        soundHandler = new SoundEventHandler(applicationContext, fileManager);
        
        if (gps != null)
            gps.registerSoundEventHandler(soundHandler);
        
        // update sound strategy
        if ((ApplConfig.getSport() == 2) || (ApplConfig.getSport() == 1))
            CadenceCalculator.registerFreeFallListener(new FreeFallHandler(soundHandler));
        else
            scheduleCadenceSounds();
        
        setAirplaneMode(true, false);
        
        // Laps from the previous sport are dropped and the listener receives the fresh cursor.
        resetLapHistory();
    }

    /**
     * Callers choose between this and the free-fall listener by sport; the inner check repeats
     * that sport test for direct callers.
     */
    public void scheduleCadenceSounds()
    {
        // no cadence sounds for sports 5 and 6 with speed source 2, nor for sports 1 and 2
        if (!((ApplConfig.getSport() == 5 || ApplConfig.getSport() == 6) && ApplConfig.getSpeedSource() == 2))
        {
        if ((ApplConfig.getSport() != 2) &&
                (ApplConfig.getSport() != 1))
        {
            cadenceTask = new TimerTask() {
                @Override
                public void run()
                {
                    // Runs on the Timer's own thread and reads soundHandler afresh on each tick,
                    // so handler calls happen off the main thread.
                    soundHandler.onCadenceEvent(CadenceCalculator.getCadence());
                }
            };
            timer = new Timer();
            // First tick after 100 ms, then fixed-delay ticks about every 350 ms, roughly 171 per
            // minute (60000 / 350).
            timer.schedule(cadenceTask, 100, 350);
        }
        }
    }
    /**
     * Nulls both fields after cancelling, so repeated calls do nothing; a cancelled Timer cannot
     * be reused, which is why scheduleCadenceSounds builds a new one.
     */
    public void cancelCadenceSounds()
    {
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
        if (cadenceTask != null)
        {
            cadenceTask.cancel();
            cadenceTask = null;
        }
    }
    
    /**
     * Records the start time for stop; with accelerometer logging on only AccelerometerReader's
     * log starts, otherwise the log scheduler's.
     */
    public void start()
    {
        startTime = System.currentTimeMillis();
        if (ApplConfig.isLogOn())
        {
            if (ApplConfig.isAccelerometerLogOn())
                AccelerometerReader.startLog();
            else
            {
                logger.startLog();
                if (ApplConfig.isAccelerometerLogOn()) {
                }
            }
        } 
    }
    
    /**
     * Returns elapsed milliseconds since start, e.g. start at 1000 and stop at 61000 give 60000;
     * before any start, startTime is 0 and the result is the current epoch time.
     */
    public long stop()
    {
        long runTime = System.currentTimeMillis() - startTime;
        if (ApplConfig.isLogOn())
        {
            if (ApplConfig.isAccelerometerLogOn())
                AccelerometerReader.stopLog();
            logger.stopLog(runTime);
        }
        return runTime;
    }
    
    /**
     * Lap switching and resets only reach the log scheduler while logging is on.
     */
    public void incLap()
    {
        if (ApplConfig.isLogOn())
            logger.switchLap();
    }
    
    public void reset()
    {
        if (ApplConfig.isLogOn())
            logger.reset();
    }

    
    /**
     * Closes the old cursor before replacing it, so a cursor returned earlier by getLapHistory is
     * closed; the listener is handed the new object.
     */
    public void resetLapHistory()
    {
        lapHistory.close();
        lapHistory = new MatrixCursor(TripListContentProvider.COLUMN_NAMES);
        if (cursorChangeListener != null)
            cursorChangeListener.onCursorChanged(lapHistory);
    }
    
    /**
     * True only when a logger exists and reports log mode 2; sensorConnectionOpened writes mode 3
     * instead.
     */
    public boolean isGPSActive()
    {
        return logger != null && logger.getLogMode() == 2;
    }
    
    
    /***************************************************
     * Getters and Setters
     **************************************************/
    
    public void setSettingsManager(SettingsManager settingsManager)
    {
        this.settingsManager = settingsManager;
    }    
    
    public SettingsManager getSettingsManager()
    {
        return settingsManager;
    }
    
    public void setFileManager(FileManager fileManager)
    {
        this.fileManager = fileManager;
    }
    
    public FileManager getFileManager()
    {
        return fileManager;
    }
    
    /**
     * Created on first call; the second null test runs under the lock on this, so a caller that
     * waited there reuses the instance built by the caller before it.
     */
    public FileUploader getFileUploader()
    {
        if (fileUploader == null) {
            synchronized (this) {
                if (fileUploader == null) {
                    fileUploader = new FileUploader(applicationContext);
                }
            }
        }
        return fileUploader;
    }
    
    public AccelerometerProxy getAccelerometer()
    {
        return accelerometer;
    }
    
    public void setAccelerometer(AccelerometerProxy accelerometer)
    {
        this.accelerometer = accelerometer;
    }

    /***************************************************
     * Airplane mode switch
     **************************************************/
    private boolean wasAirplaneMode = false;
    public void setAirplaneMode(boolean on, boolean firstrun)
    {
    }   
    
    /***************************************************
     * Lap history listener
     **************************************************/
    private CursorChangeListener cursorChangeListener;

    /**
     * Holds one listener; registering replaces the previous one.
     */
    public void registerCursorChangeListener(CursorChangeListener listener)
    {
        this.cursorChangeListener = listener;
    }
    
    /**
     * Clears whatever listener is held, regardless of the argument.
     */
    public void unregisterCursorChangeListener(CursorChangeListener listener)
    {
        this.cursorChangeListener = null;
    }
    
    
    /***************************************************
     * Lap history data
     **************************************************/
    private MatrixCursor lapHistory;
    public Cursor getLapHistory()
    {
        return lapHistory;
    }
    
    /**
     * Builds a lap label such as Lap007 for lap 7, Lap042 for lap 42 or Lap123 for lap 123,
     * followed by the formatted time and distance.
     */
    public void addHistoryLap(TripStats stats)
    {
        ApplConfig.FormattedDistance formattedDistance = ApplConfig.formatDistance(stats.getDistance(), true);
        String distance = formattedDistance.getDistance();
        
        // Modifiers 0, 1, 2 and 4 append m, km, ft and mi; any other value leaves the distance
        // without a unit.
        switch (formattedDistance.getModifier())
        {
        case 0:
            distance += " m"; break;
        case 1:
            distance += " km"; break;
        case 2:
            distance += " ft"; break;
        case 4:
            distance += " mi"; break;
        default:
            break;
        }
        
        StringBuilder overall = new StringBuilder();
        overall.append("Lap");
        // Two independent checks give the padding: below 10 adds two zeros, below 100 one, so
        // numbers of three or more digits stay unpadded.
        overall.append((stats.getLap() < 10) ? "0" : "");
        overall.append((stats.getLap() < 100) ? "0" : "");
        overall.append(stats.getLap());
        overall.append("  ");
        overall.append(ApplConfig.formatTime(stats.getTime()));
        overall.append("  ");
        overall.append(distance);
        
        // id starts with -
        String[] val = {
                String.valueOf(-System.currentTimeMillis()),
                overall.toString(),
                "",
                "",
                stats.fileName};
        // The five values must match the column count of the cursor's names, or
        // MatrixCursor.addRow throws IllegalArgumentException.
        lapHistory.addRow(val);
        
        // Rows were added to the same cursor, so the listener gets onCursorUpdated rather than the
        // onCursorChanged used when the cursor is replaced.
        if (cursorChangeListener != null)
            cursorChangeListener.onCursorUpdated();

    }
    
    /***************************************************
     * Storage for storing/retrieving data for 1 transfer
     **************************************************/
    public LifecycleManager persistData(String key, Object data)
    {
        // Returns this so calls chain, e.g. persistData("a", x).persistData("b", y); a repeated
        // key overwrites the earlier object.
        storage.put(key, data);
        return this;
    }
    
    public Object retrieveData(String key)
    {
        // Removes as it reads, so each object can be fetched once; a second call with the same
        // key, or an unknown key, returns null.
        return storage.remove(key);
    }

    public void setSensorListener(SensorListener sensorListener) {
        mSensorListener = sensorListener;
    }
    
    public SensorListener getSensorListener() {
        return mSensorListener;
    }
    /***************************************************
     * Sensor support
     **************************************************/
    /**
     * If the speed sensor should be connected.
     */
    public boolean shouldConnectSensor() {
        // Example: sport 5 with speed source 1 gives true; sport 6 with source 2 gives true only
        // when the not-ask-again preference is false; any other sport gives false.
        return ((ApplConfig.getSport() == 5 || ApplConfig.getSport() == 6)
                && (ApplConfig.getSpeedSource() == 1
                    || !getSettingsManager().readBooleanPreference(ConnectSensor.PREFERENCE_NOT_ASK_AGAIN)));
    }
    

    /**
     * called when a connection to a speed sensor has been established
     */
    public void sensorConnectionOpened()
    {
        // Switches the log scheduler to mode 3; needs logger, so it only works after
        // createWorkerThreads.
        logger.setLogMode((byte) 3);
    }

    /**
     * Disabling also clears the accelerometer log flag; enabling stops and replaces any existing
     * reader.
     */
    public void enableAccelerometer(boolean enable) {
        if (SettingsManager.DEBUG) Log.d(TAG, "enableAccelerometer()"  + enable);
        if (!enable) {
            ApplConfig.setAccelerometerLogOn(false);
            if (mAccelerometerReader != null) {
                mAccelerometerReader.stop();
                mAccelerometerReader = null;
            }
        } else {
            if (mAccelerometerReader != null) {
                mAccelerometerReader.stop();
                mAccelerometerReader = null;
            }
            
            mAccelerometerReader = new AccelerometerReader();

            // Only source 1 builds a FusionListener and starts the reader; for other sources the
            // reader is created but not started, and the accelerometer field keeps its earlier
            // value.
            if (ApplConfig.getAccelerometerSource() == 1)
            {
                accelerometer = new FusionListener(applicationContext, fileManager, mAccelerometerReader);
                mAccelerometerReader.start(accelerometer);
            }
        }
    }
    
    public LocalNetworkManager getLocalNetworkManager() {
        return mLocalNetworkManager;
    }
    
    public LogScheduler getLogScheduler() {
        return logger;
    }
    
    public SoundEventHandler getSoundEventHandler() {
        return soundHandler;
    }
    
    public AccelerometerReader getAccelerometerReader() {
        return mAccelerometerReader;
    }
    
    public DataProviderManager getDataProviderManager() {
        return mDataProviderManager;
    }
    
    public HrmConnector getHrmListener() {
        return mHrmListener;
    }
    
    public AntConnector getAntDisplay() {
        return mAntDisplay;
    }
    
    
    public ConnectableApplicationHandler getAppHandler() {
        return mAppHandler;
    }
    
    public void setAppHandler(ConnectableApplicationHandler appHandler) {
        mAppHandler = appHandler;
    }
}
