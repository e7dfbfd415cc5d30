/*
 * Bridges sensor-connection callbacks to the app's lifecycle manager, delayed-start controller,
 * sound handler and file manager, and keeps two sets of trip statistics built from the current
 * Protocol values. The statistics follow a fixed order: onLogStart opens a fresh per-lap TripStats
 * and raises logStarted, updateTripStats folds in one sample per call while that flag is set, and
 * onLogStop derives average speeds, lowers the flag and returns the lap. The cumulative TripStats
 * survives across laps until reset replaces it. Accelerometer samples pass through to at most one
 * registered proxy listener.
 */
package somo.android.sensor;

import ac.core.LifecycleManager;
import ac.core.SettingsManager;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;

import somo.common.ApplConfig;
import somo.common.ConnectableApplicationHandler;
import somo.common.ILogger;
import somo.common.OdoDumper;
import somo.common.Protocol;
import somo.common.TripStats;
import somo.common.control.DelayedStartListener;
import somo.common.data.AccelerometerData;
import somo.common.data.ObservableDataProvider;
import somo.phone.accelerometer.AccelerometerProxy;
import somo.phone.accelerometer.AccelerometerProxyListener;
import somo.phone.accelerometer.PowerCalculator;
import somo.phone.accelerometer.SensorAccelerometerListener;

import vc.core.R;

@SuppressWarnings("PMD")
public class ApplicationHandler implements ConnectableApplicationHandler {
	
	private static final String TAG = "ApplicationHandler";
	
	public static final byte RECONNECT_RETRY_COUNTER = 3;
	
	/**
	 * Writes to the debug log only when SettingsManager.DEBUG is set; otherwise every message is
	 * dropped.
	 */
	private final ILogger nullLogger = new ILogger() {
		public void log(String s) {
			if (SettingsManager.DEBUG) {
				Log.d(TAG, s);
			}
		};
	};
	
	/**
	 * Created on the thread that constructs this handler and bound to that thread's Looper, so
	 * runnables posted to it run on that thread.
	 */
	private final Handler mHandler = new Handler();

	private final LifecycleManager mLifecycleManager;
	
	private byte mStatus;
	private ObservableDataProvider mScheduler;
	private boolean mReconnect;
	
	private boolean mConnected;
	private long startLogTime;
	private OdoDumper mOdoDumper;
	/**
	 * Gates updateTripStats. It is volatile so that a change made by onLogStart or onLogStop is
	 * seen by other threads calling updateTripStats without locking.
	 */
	private volatile boolean logStarted;
	/**
	 * Cumulative statistics across laps. Only the constructor and reset create a new one.
	 */
	private TripStats mTotalStats;
	/**
	 * Per-lap statistics, replaced on each onLogStart. It is null after reset until the next
	 * onLogStart.
	 */
	private TripStats mTripStats;
	/**
	 * Set back to 0 by every setConnected call, whichever way the connection flag goes.
	 */
	private byte reconnectCounter;
	private int mCalibrationMode;
	
	private AccelerometerProxyListener mAccelerometerProxyListener;
	
	public ApplicationHandler(LifecycleManager lifecycleManager) {
		mLifecycleManager = lifecycleManager;
		mTripStats = new TripStats();
		mTotalStats = new TripStats();
	}
	
	@Override
	public boolean isConnected() {
		return mConnected;
	}

	@Override
	public void addLogMessage(String message) {
		if(SettingsManager.DEBUG){
			Log.d(TAG, "addLogMessage():" +message);
		}
	}


	@Override
	public void showError(String message) {
		Log.e(TAG, "error(): " + message);
	}

	@Override
	public void showInfo(String message) {
		Log.i(TAG, "info():" + message);
	}

	@Override
	public byte getStatus() {
		return mStatus;
	}

	@Override
	public void setStatus(byte status) {
		mStatus = status;
	}

	@Override
	public void setCalibrationMode(int mode) {
		mCalibrationMode = mode;
	}

	@Override
	public int getCalibrationMode() {
		return mCalibrationMode;
	}

	@Override
	public void setConnected(boolean isConnected) {
		reconnectCounter = 0;
		mConnected = isConnected;
	}

	@Override
	public void setOdoDumper(OdoDumper odoDumper) {
		mOdoDumper = odoDumper;
	}

	@Override
	public void setScheduler(ObservableDataProvider scheduler) {
		mScheduler = scheduler;
	}

	@Override
	public ObservableDataProvider getScheduler() {
		return mScheduler;
	}

	@Override
	public void setReconnect(boolean reconnect) {
		mReconnect = reconnect;
	}

	@Override
	public boolean isReconnect(byte status) {
		if (SettingsManager.DEBUG) {
			Log.d(TAG, "isReconnect(" + status + ")");
		}
		// reason 1 always triggers a reconnect
		return status == 1 ? true : mReconnect;
	}

	@Override
	public void notifyConnectionClosed() {
		// Posting lets a caller on any thread show the toast through this handler's thread, since
		// toasts need a Looper thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(LifecycleManager.applicationContext, R.string.message_sensor_disconnected,
						Toast.LENGTH_LONG).show();
			}
		});
		if (SettingsManager.DEBUG) {
			Log.d(TAG, "notifyConnectionClosed()");
		}
	}

	@Override
	public ILogger getNullLogger() {
		return nullLogger;
	}

	@Override
	public void notifyDestroyed() {
		if (SettingsManager.DEBUG) {
			Log.d(TAG, "notifyDestroyed()");
		}
	}

	@Override
	public OdoDumper getOdoDumper() {
		return mOdoDumper;
	}

	@Override
	public void startConnection() {
		Intent i = new Intent(LifecycleManager.applicationContext, SensorConnectionFactory.INSTANCE.getConnectSensorActivityClass());
		i.putExtra(ConnectSensor.EXTRA_DEVICE_ADDRESS, ApplConfig.getSensorAddress());
		// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
		// context rather than from an Activity.
		i.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		LifecycleManager.applicationContext.startActivity(i);
	}

	@Override
	public void notifyLowBattery() {
		if (SettingsManager.DEBUG) {
			Log.d(TAG, "notifyLowBattery()");
		}
	}

	@Override
	public void connectionOpened() {
		if (SettingsManager.DEBUG) {
			Log.d(TAG, ">>>>>>>>> connectionOpened()");
		}
		mLifecycleManager.sensorConnectionOpened();
		
		
		// Switching to speed source 1 is saved both in ApplConfig and in the stored preference, so
		// the choice outlasts this session.
		ApplConfig.setSpeedSource((byte) 1);
		mLifecycleManager.getSettingsManager().savePreference(LifecycleManager.applicationContext.getString(R.string.settings_speed_source),String.valueOf(1));
		PowerCalculator.setAccelerometerMode((byte) 1);
		mLifecycleManager.enableAccelerometer(true);
				
		// Only for accelerometer source 2 is a SensorAccelerometerListener created. It is wired to
		// this handler and the reader, registered with the lifecycle manager, and then started.
		if (ApplConfig.getAccelerometerSource() == 2) {
			AccelerometerProxy listener = new SensorAccelerometerListener(this, mLifecycleManager.getAccelerometerReader());
			mLifecycleManager.setAccelerometer(listener);
			mLifecycleManager.getAccelerometerReader().start(listener);
		}
	}

	@Override
	public boolean isPaused() {
		return false;
	}

	@Override
	public void log() {
		mLifecycleManager.getLogScheduler().log();
	}

	@Override
	public void onPedalSignal() {
		DelayedStartListener.INSTANCE.onPedalSignal();
		if(SettingsManager.DEBUG){
			Log.d(TAG, "onPedalSignal()");
		}
	}

	@Override
	public void onV0Signal() {
		DelayedStartListener.INSTANCE.onV0Signal();
	}

	@Override
	public void onPauseSpeedSignal(boolean currentPauseStatus) {
		DelayedStartListener.INSTANCE.onPauseSpeedSignal(currentPauseStatus);
	}

	@Override
	public void stopCurrentTrip() {
		DelayedStartListener.INSTANCE.onAstpSignal();
		
	}

	@Override
	public void updateSoundListener() {
		if (mLifecycleManager.getSoundEventHandler() != null) {
			// Skipped entirely when no sound handler is present.
			mLifecycleManager.getSoundEventHandler().onPositionEvent(
					Protocol.getVelocity(), Protocol.getAcceleration(), (byte) 1);
			mLifecycleManager.getSoundEventHandler().onPowerEvent(
					Protocol.PowerStats.getCurrentPower());
		}
	}

	/**
	 * Runs once per sample; only samples while a lap log runs count. Time adds up for every such
	 * sample, but all other statistics use only samples whose validity is 0.
	 */
	@Override
	public void updateTripStats() {
		// Samples arriving outside a running log are ignored, both for time and for every other
		// statistic.
		if (!logStarted) {
			return;
		}
		mTripStats.setTime(mTripStats.getTime() + Protocol.getTime());
		mTotalStats.setTime(mTotalStats.getTime() + Protocol.getTime());
		if (Protocol.getValidity() == 0) {
			final float coordinate = Protocol.getCoordinate();
			final float velocity = Protocol.getVelocity();
			final int cadence = Protocol.CadenceStats.getCurrentCadence();
			final int hr = Protocol.getHeartRate();
			final float grade = Protocol.PowerStats.getCurrentGrade();
			final float power = Protocol.PowerStats.getCurrentPower();
			// A count of 1 marks the first valid sample. Min and max are seeded from it, so the
			// comparisons below start from real values and not from defaults. The seeding runs
			// separately for trip and totals, because their counts differ after the first lap.
			if (mTripStats.getCounts() == 1) {
				mTripStats.setMinSpeed(velocity);
				mTripStats.setMaxSpeed(velocity);

				mTripStats.setMinGrade(grade);
				mTripStats.setMaxGrade(grade);

				mTripStats.setMinHr(hr);
				mTripStats.setMaxHr(hr);

				mTripStats.setMaxCadence(cadence);

				mTripStats.setMaxPower(power);
			}

			if (mTotalStats.getCounts() == 1) {
				mTotalStats.setMinSpeed(velocity);
				mTotalStats.setMaxSpeed(velocity);

				mTotalStats.setMinGrade(grade);
				mTotalStats.setMaxGrade(grade);

				mTotalStats.setMinHr(hr);
				mTotalStats.setMaxHr(hr);

				mTotalStats.setMaxCadence(cadence);

				mTotalStats.setMaxPower(power);

			}
			// Distance is the plain sum of Protocol.getCoordinate() over valid samples.
			mTripStats.setDistance(mTripStats.getDistance() + coordinate);
			mTotalStats.setDistance(mTotalStats.getDistance() + coordinate);
			if (mTripStats.getMaxSpeed() < velocity) {
				mTripStats.setMaxSpeed(velocity);
			}
			if (mTotalStats.getMaxSpeed() < velocity) {
				mTotalStats.setMaxSpeed(velocity);
			}

			if (mTripStats.getMinSpeed() > velocity) {
				mTripStats.setMinSpeed(velocity);
			}
			if (mTotalStats.getMinSpeed() > velocity) {
				mTotalStats.setMinSpeed(velocity);
			}
			if (mTripStats.getMaxCadence() < cadence) {
				mTripStats.setMaxCadence(cadence);
			}
			if (mTotalStats.getMaxCadence() < cadence) {
				mTotalStats.setMaxCadence(cadence);
			}
			// Incremental mean with n = getCounts() before the increment: avg*(n-1)/n + x/n. For
			// example, an average of 80 at n=2 with a new cadence of 90 gives 80*1/2 + 90/2 = 85.
			// At n=1 the result is just x.
			mTripStats.setAvgCadence((mTripStats.getAvgCadence()
					* (mTripStats.getCounts() - 1) / mTripStats
					.getCounts())
					+ (float) cadence / mTripStats.getCounts());
			mTotalStats.setAvgCadence((mTotalStats.getAvgCadence()
					* (mTotalStats.getCounts() - 1) / mTotalStats
					.getCounts())
					+ (float) cadence / mTotalStats.getCounts());

			if (mTripStats.getMaxPower() < power) {
				mTripStats.setMaxPower(power);
			}
			if (mTotalStats.getMaxPower() < power) {
				mTotalStats.setMaxPower(power);
			}
			mTripStats.setAvgPower((mTripStats.getAvgPower()
					* (mTripStats.getCounts() - 1) / mTripStats
					.getCounts())
					+ power / mTripStats.getCounts());
			mTotalStats.setAvgPower((mTotalStats.getAvgPower()
					* (mTotalStats.getCounts() - 1) / mTotalStats
					.getCounts())
					+ power / mTotalStats.getCounts());

			if (mTripStats.getMinGrade() > grade) {
				mTripStats.setMinGrade(grade);
			}
			if (mTotalStats.getMinGrade() > grade) {
				mTotalStats.setMinGrade(grade);
			}

			if (mTripStats.getMaxGrade() < grade) {
				mTripStats.setMaxGrade(grade);
			}
			if (mTotalStats.getMaxGrade() < grade) {
				mTotalStats.setMaxGrade(grade);
			}

			if (mTripStats.getMinHr() > hr) {
				mTripStats.setMinHr(hr);
			}
			if (mTotalStats.getMinHr() > hr) {
				mTotalStats.setMinHr(hr);
			}
			if (mTripStats.getMaxHr() < hr) {
				mTripStats.setMaxHr(hr);
			}
			if (mTotalStats.getMaxHr() < hr) {
				mTotalStats.setMaxHr(hr);
			}

			mTripStats.setAvgHr((mTripStats.getAvgHr()
					* (mTripStats.getCounts() - 1) / mTripStats
					.getCounts())
					+ (float) hr / mTripStats.getCounts());
			// Counts go up only after the last average (heart rate) is computed. Incrementing
			// earlier would give the later averages the wrong weight.
			mTripStats.incCounts();
			mTotalStats.setAvgHr((mTotalStats.getAvgHr()
					* (mTotalStats.getCounts() - 1) / mTotalStats
					.getCounts())
					+ (float) hr / mTotalStats.getCounts());
			mTotalStats.incCounts();
		}
	}

	@Override
	public void onLogStart(String file) {
		if (SettingsManager.DEBUG) {
			System.out.println("onLogStart()");
		}

		// Only the lap statistics restart here. The totals keep accumulating.
		mTripStats = new TripStats();
		mTripStats.setLap(Protocol.getLap());
		startLogTime = System.currentTimeMillis();
		logStarted = true;
	}

	@Override
	public TripStats onLogStop() {
		if (SettingsManager.DEBUG) {
			System.out.println("onLogSop()");
		}
		// A stop without a matching start returns null and leaves both statistics untouched.
		if (!logStarted) {
			return null;
		}

		// The time > 0 guard avoids dividing by zero. For example, distance 5 over time 1800 gives
		// 5*3600/1800 = 10.
		if (mTripStats != null && mTripStats.getTime() > 0) {
			final float avgSpeed = mTripStats.getDistance() * 3600 / mTripStats.getTime();
			mTripStats.setAvgSpeed(avgSpeed);
		}
		if (mTotalStats != null && mTotalStats.getTime() > 0) {
			final float avgSpeed = mTotalStats.getDistance() * 3600 / mTotalStats.getTime();
			mTotalStats.setAvgSpeed(avgSpeed);
		}
		logStarted = false;

		return mTripStats;
	}

	@Override
	public TripStats getTotalStats() {
		return mTotalStats;
	}
	
	@Override
	public TripStats getTripStats() {
		return mTripStats;
	}
	
	@Override
	public void reset() {
		// After this, getTripStats returns null until onLogStart creates a new lap.
		mTripStats = null;
		mTotalStats = new TripStats();
	}

	@Override
	public void handleUpdateAccelerometer(AccelerometerData accelerometerData) {
		// Samples are dropped when no listener is registered.
		if (mAccelerometerProxyListener != null) {
			mAccelerometerProxyListener.dataReceived(
					accelerometerData.getX(),
					accelerometerData.getY(),
					accelerometerData.getZ(),
					accelerometerData.getT());
		}
	}

	@Override
	public void registerAccelerometerProxyListener(AccelerometerProxyListener accelerometerProxyListener) {
		// Only one listener is held; a new registration replaces the previous one.
		mAccelerometerProxyListener = accelerometerProxyListener;
	}

	@Override
	public void removeAccelerometerProxyListener() {
		mAccelerometerProxyListener = null;
	}
	
	@Override
	public FileOutputStream openFile(String path, String fileName) throws IOException {
		return mLifecycleManager.getFileManager().openFileOutput(path, fileName);
	}
}
