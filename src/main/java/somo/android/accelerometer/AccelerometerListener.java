/*
 * Reads the device's default accelerometer on a dedicated worker thread and forwards each sample
 * to the proxy listener, optionally writing one CSV row of raw values and cadence state per
 * sample. The sensor callback stores the latest values and a millisecond timestamp, then notifies
 * the object's monitor. The worker waits on that monitor, forwards the sample, applies any queued
 * log start/stop actions, and writes a row while logging is on. start() launches the worker, and
 * close() unregisters, stops logging and interrupts it.
 */
package somo.android.accelerometer;

import ac.core.SettingsManager;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.LinkedList;

import somo.android.file.FileManager;
import somo.common.ApplConfig;
import somo.common.file.Logger;
import somo.phone.accelerometer.AccelerometerProxy;
import somo.phone.accelerometer.AccelerometerProxyListener;
import somo.phone.accelerometer.AxisCadence;
import somo.phone.accelerometer.CadenceCalculator;
import somo.phone.accelerometer.Level;
import somo.phone.accelerometer.PowerCalculator;

import vc.core.R;

public class AccelerometerListener extends AccelerometerProxy implements SensorEventListener, Runnable {
	public static final byte LOG_START = 1;
	public static final byte LOG_STOP = 0;
	private static String TAG = "AccelerometerListener";
	private final Context ctx;
	private SensorManager mgr;
	private Sensor sensor;
	private Logger log;
	private long t0;
	private long timestamp, prevTimestamp;
	private float[] values;
	private LinkedList<Byte> queue = new LinkedList<Byte>();

	private volatile boolean logStarted = false;
	private boolean stopped = false;
	private AccelerometerProxyListener mAccelerometerProxyListener;
	private FileManager fileManager;
	Thread runner;

	public AccelerometerListener(Context ctx, FileManager fileManager,
			AccelerometerProxyListener accelerometerProxyListener) {
		this.ctx = ctx;
		this.fileManager = fileManager;
		mAccelerometerProxyListener = accelerometerProxyListener;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		values = event.values;
		// Sensor timestamps are in nanoseconds; integer division by 1,000,000 gives milliseconds,
		// e.g. 5,000,123,456 ns becomes 5000.
		timestamp = event.timestamp / 1000000;
		// notify() requires holding the monitor; it wakes the worker blocked in wait() inside
		// run().
		synchronized (this) {
			notify();
		}
	}

	/**
	 * Actions are only queued here; the worker thread applies them after the next sensor sample
	 * wakes it, so logger state is changed on that thread.
	 */
	public void pushAction(byte action) {
		synchronized (queue) {
			queue.add(action);
		}
	}

	/**
	 * Codes other than LOG_START and LOG_STOP are ignored.
	 */
	public void action(byte action) {
		switch (action) {
		case LOG_STOP:
			stopLog();
			break;
		case LOG_START:
			startLog();
			break;
		}
	}

	private void startLog() {
		try {
			// The Logger is created once and reused by later starts.
			if (log == null) {
				log = new Logger(fileManager.getLogFolder());
				
				if (SettingsManager.DEBUG) {
					Log.i(TAG, "Accelerometer log started");
				}
			}

			// Rows store time relative to this sample, so the first row after a start reads about
			// 0.
			t0 = timestamp;
			log.startLog("t,x,y,z,cadenceX,cadenceY,cadenceZ,pref,delta,minPrev,maxPrev,status,asc,falling\n", "acc");

			if (SettingsManager.DEBUG) {
				System.out.println("Log started at <<" + this.ctx.getFilesDir().getAbsolutePath() + ">>");
			}

			logStarted = true;
			if (SettingsManager.DEBUG) {
				System.out.println(Thread.currentThread().getName() + "log: " + logStarted);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void stopLog() {
		// Stopping before any start is a no-op apart from clearing the flag.
		if (log != null) {
			log.stopLog(null);
		}
		logStarted = false;
	}

	private void testLog() {
		// Builds one row in the column order of the header written by startLog; it needs log and
		// values set, which holds when run() calls it after a sample.
		StringBuffer buff = new StringBuffer();
		// t,x,y,z,cx,cy,cz,pref,delta,minPrev,maxPrev
		buff.append(timestamp - t0);
		buff.append(",");
		buff.append(values[0]);
		buff.append(",");
		buff.append(values[1]);
		buff.append(",");
		buff.append(values[2]);
		buff.append(",");
		buff.append(CadenceCalculator.getCadence(0));
		buff.append(",");
		buff.append(CadenceCalculator.getCadence(1));
		buff.append(",");
		buff.append(CadenceCalculator.getCadence(2));
		buff.append(",");
		AxisCadence axis = CadenceCalculator.getPreferredAxis();
		buff.append(axis.getAxis());
		buff.append(",");
		buff.append(axis.getDelta());
		buff.append(",");
		buff.append(axis.getMinPrev());
		buff.append(",");
		buff.append(axis.getMaxPrev());
		buff.append(",");
		// Status and the isAsc value are scaled by 100, so a status of 1 is written as 100.
		buff.append(axis.getStatus() * 100);
		buff.append(",");
		buff.append(axis.isAsc() * 100);
		buff.append(",");
		buff.append(CadenceCalculator.isFreeFall());
		buff.append("\n");
		log.log(buff.toString());

	}

	public void run() {
		mgr = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		sensor = mgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		// The filter value comes from the preferences file named after the current sport, falling
		// back to the default resource string; a non-numeric string makes Float.valueOf throw.
		CadenceCalculator.setAccelerometerRange(Float.valueOf(ctx.getSharedPreferences(String.valueOf(ApplConfig.getSport()), Context.MODE_PRIVATE)
				.getString(ctx.getString(R.string.settings_cadence_filter),
						ctx.getString(R.string.default_cadence_filter))));

		mgr.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);

		System.out.println(Thread.currentThread().getName() + ": Sensor registered " + sensor + " max="
				+ sensor.getMaximumRange());

		while (!stopped) {
			synchronized (this) {
				try {
					// Blocks until onSensorChanged notifies; an interrupt from close() lands in
					// the empty catch and the loop re-checks stopped.
					wait();

					mAccelerometerProxyListener.dataReceived(values[0], values[1], values[2], timestamp);
					
					if (SettingsManager.DEBUG) {
						Log.d(TAG, "accelerometer: " + values[0] + ", " + values[1] + ", " + values[2] + ", t="
								+ timestamp + ", mode=" + (int) ApplConfig.getAccelerometerSource() + ", powerMode=" + (int) PowerCalculator.getAccelerometerMode());
					}
					
					// Queued actions run before logging, so a start applied here already logs the
					// current sample.
					synchronized (queue) {
						while (queue.size() > 0) {
							action(queue.poll());
						}
					}

					if (logStarted) {
						testLog();
					}
				} catch (InterruptedException e) {
				}
			}
		}
	}

	public void start() {
		runner = new Thread(this);
		runner.start();

		// The zero level is gravity on the z axis, 9.81.
		Level.setZeroLevel(0.0, 0.0, 9.81f);
	}

	public void close() {
		if (mgr != null) {		
			mgr.unregisterListener(this);
		}
		
		// stopped must be true before the interrupt so the woken loop exits instead of waiting
		// again.
		stopped = true;
		
		if (logStarted) {
			stopLog();
		}

		if (runner != null) {
			runner.interrupt();
			runner = null;
		}
	}

	public AccelerometerProxyListener getAccelerometerProxyListener() {
		return mAccelerometerProxyListener;
	}

}
