/*
 * Runs logging commands on one private looper thread: public methods only post messages, and the
 * handler created in run() opens and closes lap files through Logger, keeps trip totals through
 * StatLogger, and starts or stops accelerometer logging. The registered LogStateListener set is
 * both told and asked: each lap start announces the new file name to every listener, and each lap
 * or log stop pulls lap or total stats back from them. The fields log, statLog, lastFileName and
 * started are read and written only inside the handler, so a stop finds a lap file name only when
 * a start was handled before it. Provider updates arrive through dataUpdated and become ACTION_LOG
 * messages.
 */
package somo.android.file;

import ac.core.LifecycleManager;
import ac.core.SettingsManager;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.vc.googlefit.GoogleFitManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import somo.common.ApplConfig;
import somo.common.LogStateListener;
import somo.common.Protocol;
import somo.common.TripStats;
import somo.common.data.DataBean;
import somo.common.data.DataProvider;
import somo.common.data.DataProviderSubscriber;
import somo.common.file.LoggableEventListener;
import somo.common.file.Logger;
import somo.common.file.StatLogger;
import somo.phone.accelerometer.AccelerometerReader;

/**
 * Logic for starting and stopping incremental or lap logging.
 */
public class LogScheduler implements Runnable, DataProviderSubscriber {

    /**
     * Values stored by setLogMode and returned by getLogMode; the handler never reads them.
     */
    public static final byte MODE_IDLE = 1;
    public static final byte MODE_GPS = 2;
    public static final byte MODE_SENSOR = 3;

    private static final String TAG = "LogScheduler";

    /**
     * Message codes for mHandler; each matches one case in handleMessage, and ACTION_CLOSE quits
     * the looper, which ends the thread.
     */
    private static final byte ACTION_CLOSE = 1;
    private static final byte ACTION_LOG = 2;
    private static final byte ACTION_START_LAP = 3;
    private static final byte ACTION_STOP_LAP = 4;
    private static final byte ACTION_STOP_LOG = 5;
    private static final byte ACTION_COMMENT_TRIP = 6;
    private static final byte ACTION_RESET = 7;

    /**
     * Volatile so the constructor's wait loop and caller threads see the handler assigned on the
     * looper thread.
     */
    private volatile Handler mHandler;

    /**
     * Per-lap file writer, created on the first handled lap start and kept across ACTION_RESET.
     */
    private Logger log;
    /**
     * Trip totals writer; created on a lap start when null, and dropped by ACTION_RESET so the
     * next lap start builds a fresh one.
     */
    private StatLogger statLog;
    private final LifecycleManager manager;
    /**
     * A LinkedHashSet keeps registration order and ignores duplicates; that order decides which
     * listener's stats win in retrieveStats and retrieveTotalStats.
     */
    private final Set<LogStateListener> listeners;
    /**
     * Name returned by the current lap's log.startLog, copied into the lap stats on stop and then
     * cleared.
     */
    private String lastFileName;
    private String logFolder;
    private volatile byte mode;
    /**
     * Set true by every ACTION_START_LAP that gets past the folder check, even when logging is off
     * or an exception was printed, and false on ACTION_STOP_LOG.
     */
    private boolean started;

    public LogScheduler(String logFolder, LifecycleManager manager) {
        super();
        this.logFolder = logFolder;
        this.manager = manager;
        // The new thread runs run(), which prepares a looper and creates mHandler on it. Every
        // action below is then handled on that one thread, one message at a time, in the order it
        // was posted. The constructor returns once mHandler exists.
        new Thread(this).start();
        listeners = new LinkedHashSet<>();
        synchronized (this) {
            while (mHandler == null) {
                try {
                    // Woken by notifyAll in run(); the loop re-checks mHandler, so a spurious
                    // wakeup just waits again.
                    wait();
                } catch (InterruptedException e) {
                    // On interrupt the flag is restored and waiting stops, so the constructor can
                    // return while mHandler is still null.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }

    /**
     * Schedule to log route data.
     */
    public void startLog() {
        if (SettingsManager.DEBUG) {
            Log.d(TAG, ">>> schedule start log");
        }
        // One call opens one lap; the same action also opens the trip totals file when none exists
        // yet.
        mHandler.obtainMessage(ACTION_START_LAP).sendToTarget();
    }

    /**
     * Schedule to stop logging.
     */
    public void stopLog(long time) {
        if (SettingsManager.DEBUG) {
            Log.d(TAG, ">>> schedule stop log");
        }
        //this will dump route data if needed
        mHandler.obtainMessage(ACTION_STOP_LAP).sendToTarget();

        // Queued behind the lap stop, so the last lap is closed and logged before the totals are
        // written.
        mHandler.obtainMessage(ACTION_STOP_LOG, time).sendToTarget();
    }

    /**
     * Schedule to record the trip totals.
     */
    public void lapLog(long time) {
        // Writes the totals without closing the current lap, unlike stopLog.
        mHandler.obtainMessage(ACTION_STOP_LOG, time).sendToTarget();
    }

    /**
     * Schedule to add a comment to the trip.
     */
    public void commentTrip(String comment) {
        // The comment travels as msg.obj and is cast back to String in the handler; it is dropped
        // if no totals logger exists yet.
        mHandler.obtainMessage(ACTION_COMMENT_TRIP, comment).sendToTarget();
    }

    public void log() {
        mHandler.obtainMessage(ACTION_LOG).sendToTarget();
    }

    public void reset() {
        mHandler.obtainMessage(ACTION_RESET).sendToTarget();
    }

    public void switchLap() {
        // Both messages join the same queue in this order, so the old lap is stored before the new
        // lap file is opened.
        mHandler.obtainMessage(ACTION_STOP_LAP).sendToTarget();
        mHandler.obtainMessage(ACTION_START_LAP).sendToTarget();
    }

    public void setLogFolder(String logFolder) {
        // Read only when a lap starts, and an existing Logger or StatLogger is not rebuilt when it
        // changes.
        this.logFolder = logFolder;
    }

    public void setLogMode(byte mode) {
        this.mode = mode;
    }

    public byte getLogMode() {
        return mode;
    }

    public void registerListener(LogStateListener l) {
        if (l != null) {
            listeners.add(l);
        }
    }

    public void unregisterListener(LogStateListener l) {
        if (l != null) {
            listeners.remove(l);
        }
    }

    @Override
    public void run() {
        // Binds a looper to this thread; the no-argument Handler below attaches to it.
        Looper.prepare();

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case ACTION_LOG:
                        //dump log data
                        if (log != null) {
                            log.log();
                        }
                        break;
                    case ACTION_START_LAP:
                        if (SettingsManager.DEBUG) {
                            Log.d(TAG, ">>> ACTION: start log");
                        }

                        //assign file
                        try {
                            // without a folder nothing is started
                            if (logFolder == null) {
                                // This break leaves the whole switch, so started stays unchanged
                                // and no listener is told.
                                break;
                            }
                            //clear counter
                            LoggableEventListener.INSTANCE.clear();

                            if (ApplConfig.isLogOn()) {
                                //1. Start accelerometer log
                                if (ApplConfig.isAccelerometerLogOn()) {
                                    AccelerometerReader.startLog();
                                }

                                //2. Start location lap
                                if (log == null) {
                                    log = new Logger(logFolder);    //init logger
                                }

                                //3. Start trip stats
                                if (statLog == null) {
                                    statLog = new StatLogger(logFolder);    //init logger
                                    statLog.startLog(null, null);        //prepare main log file right away
                                } else if ((Protocol.getLap() == 1) && statLog.isStarted()) {
                                    statLog.stop();
                                    statLog.startLog(null, null);
                                }

                                //start lap
                                lastFileName = log.startLog(null, null);
                                //notify listeners
                                for (LogStateListener l : listeners) {
                                    // Every listener gets the new lap file name, in registration
                                    // order.
                                    l.onLogStart(lastFileName);
                                }
                            } else {
                                // With logging off no file is opened, so a later lap stop stores a
                                // null file name in the stats.
                                lastFileName = null;
                            }
                        } catch (Exception e) {
                            // Failures are only printed; started is still set below.
                            e.printStackTrace();
                        }
                        started = true;
                        break;
                    case ACTION_CLOSE:
                        Looper.myLooper().quit();
                        break;
                    case ACTION_STOP_LAP:
                        //close logger if needed
                        if (ApplConfig.isAccelerometerLogOn()) {
                            AccelerometerReader.stopLog();
                        }

                        //close lap
                        TripStats stats = retrieveStats();
                        if (SettingsManager.DEBUG) {
                            Log.d(TAG, ">>> ACTION: stop log");
                            Log.d(TAG, "stop: " + stats + ", time=" + msg.arg1);
                        }
                        if (log != null) {
                            // Called even when stats is null, so the lap file is closed either
                            // way.
                            log.stopLog(stats);
                        }

                        // Only a non-null result from retrieveStats reaches the history and the
                        // totals log.
                        if (stats != null) {
                            stats.fileName = lastFileName;
                            manager.addHistoryLap(stats);
                            // Cleared so a second stop without a new start does not reuse the
                            // name.
                            lastFileName = null;

                            //update stat logger
                            if (statLog != null) {
                                statLog.log(stats);
                            }
                        }
                        break;
                    case ACTION_STOP_LOG:
                        //close logger if needed
                        if (ApplConfig.isAccelerometerLogOn()) {
                            AccelerometerReader.stopLog();
                        }

                        started = false;

                        //get total stats and record
                        if (statLog != null) {
                            // Totals come from listeners other than GoogleFitManager; if none
                            // qualifies, null is passed to logTotals.
                            TripStats ts = retrieveTotalStats();
                            statLog.logTotals(ts);
                        }
                        break;
                    case ACTION_COMMENT_TRIP:
                        String data = (String) msg.obj;
                        if (SettingsManager.DEBUG) {
                            Log.d(TAG, "action: comment: " + data);
                        }

                        if (statLog != null) {
                            statLog.addComment(data);
                        }
                        break;
                    case ACTION_RESET:
                        if (statLog != null) {
                            // Dropping the totals logger makes the next lap start create and start
                            // a new one, while the lap Logger is kept.
                            statLog.stop();
                            statLog = null;
                        }
                        // Each listener clears its own counters.
                        resetStats();
                        break;
                    default:
                        break;
                }
            }
        };
        synchronized (this) {
            // Wakes the constructor, which waits until mHandler is set.
            notifyAll();
        }

        // Handles messages until ACTION_CLOSE quits the looper.
        Looper.loop();
    }

    /**
     * Calls onLogStop on every listener, but keeps only the last one's result, even when that is
     * null; with no listeners it returns null. For listeners A then B returning s1 and null, the
     * result is null.
     */
    protected TripStats retrieveStats() {
        TripStats stats = null;
        for (LogStateListener l : listeners) {
            stats = l.onLogStop(); //retrieve stats from the listener
            if (SettingsManager.DEBUG) {
                Log.d(TAG, "retrieveStats(): " + l.getClass().getName() + " : " + stats);
            }
        }
        return stats;
    }

    /**
     * Asks every listener except GoogleFitManager for totals and keeps the last answer; null if no
     * listener qualifies.
     */
    protected TripStats retrieveTotalStats() {
        TripStats stats = null;
        for (LogStateListener l : listeners) {
            if (!(l instanceof GoogleFitManager)) {
                stats = l.getTotalStats(); //retrieve stats from the listener
                if (SettingsManager.DEBUG) {
                    Log.d(TAG, "retrieveStats(): " + l.getClass().getName() + " : " + stats);
                }
            }
        }
        return stats;
    }

    protected void resetStats() {
        for (LogStateListener l : listeners) {
            l.reset();
        }
    }

    @Override
    public void dataUpdated(DataBean data, DataProvider source) {
        // Records the provider's class name as event 13, then queues a write of the current lap
        // data.
        LoggableEventListener.INSTANCE.addEvent(13, source.getClass().getName());
        log();
    }

    @Override
    public Collection<Integer> getDataTypes() {
        return Arrays.asList(8, 1);
    }

    @Override
    public int getOrder() {
        return 3;
    }
}
