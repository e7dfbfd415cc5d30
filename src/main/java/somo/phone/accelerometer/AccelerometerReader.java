package somo.phone.accelerometer;

import somo.android.accelerometer.AccelerometerListener;
import somo.common.ApplConfig;
import somo.common.Protocol;
import somo.common.SimpleListener;
import somo.phone.accelerometer.filter.AccelerometerFilter;
import somo.phone.accelerometer.filter.LowPassFilter;

/**
 * Takes the samples of the current accelerometer source: the cadence, the free fall, the grade
 * and the power. One reader runs at a time; the static methods act on it.
 */
public class AccelerometerReader implements AccelerometerProxyListener {

	/** Samples averaged for the level calibration. */
	static final int CALIBRATION_SAMPLES = 50;

	private static volatile AccelerometerReader current;
	private static AccelerometerFilter filter = new AccelerometerFilter(ApplConfig.getAccelerometerSmoothLength());
	private static SimpleListener calibrationListener;
	private static final double[] calibrationSum = new double[3];
	private static int calibrationCount;

	private AccelerometerProxy proxy;

	public void start(AccelerometerProxy proxy) {
		if (this.proxy != null && this.proxy != proxy) {
			this.proxy.close();
		}
		this.proxy = proxy;
		current = this;
		proxy.start();
	}

	public void stop() {
		if (proxy != null) {
			proxy.close();
			proxy = null;
		}
		if (current == this) {
			current = null;
		}
	}

	@Override
	public void dataReceived(float x, float y, float z, long timestamp) {
		CadenceCalculator.update(x, y, z, timestamp);
		if (ApplConfig.getAccelerometerSource() == 1) {
			Protocol.CadenceStats.setCurrentCadence(Math.round(CadenceCalculator.getCadence()));
		}
		float[] smooth;
		synchronized (AccelerometerReader.class) {
			smooth = filter.filter(new float[] {x, y, z}, timestamp);
			if (calibrationListener != null) {
				for (int k = 0; k < 3; k++) {
					calibrationSum[k] += smooth[k];
				}
				if (++calibrationCount >= CALIBRATION_SAMPLES) {
					Level.setZeroLevel(new Level.Value(calibrationSum[0] / calibrationCount,
							calibrationSum[1] / calibrationCount, calibrationSum[2] / calibrationCount));
					SimpleListener l = calibrationListener;
					calibrationListener = null;
					l.onCommand(0);
				}
			}
		}
		PowerCalculator.update(Level.grade(smooth[0], smooth[1], smooth[2]), timestamp);
	}

	/** Starts the accelerometer log of the phone's accelerometer. */
	public static void startLog() {
		AccelerometerReader r = current;
		if (r != null && r.proxy instanceof AccelerometerListener) {
			((AccelerometerListener) r.proxy).pushAction(AccelerometerListener.LOG_START);
		}
	}

	public static void stopLog() {
		AccelerometerReader r = current;
		if (r != null && r.proxy instanceof AccelerometerListener) {
			((AccelerometerListener) r.proxy).pushAction(AccelerometerListener.LOG_STOP);
		}
	}

	/** Builds the filter anew from its type and the smooth length. */
	public static synchronized void updateFilter() {
		filter = AccelerometerFilter.FILTER_TYPE == AccelerometerFilter.TYPE_LOW_PASS ? new LowPassFilter()
				: new AccelerometerFilter(ApplConfig.getAccelerometerSmoothLength());
	}

	/** Measures the zero level from the next samples, while the bike stands still. */
	public static synchronized void calibrateLevel(SimpleListener listener) {
		calibrationSum[0] = calibrationSum[1] = calibrationSum[2] = 0;
		calibrationCount = 0;
		calibrationListener = listener;
	}

	public static synchronized void cancelCalibration() {
		calibrationListener = null;
	}
}
