package somo.phone.accelerometer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.math.analysis.polynomials.PolynomialFunction;
import org.apache.commons.math.optimization.fitting.PolynomialFitter;
import org.apache.commons.math.optimization.general.LevenbergMarquardtOptimizer;

import somo.common.Protocol;
import somo.common.data.DataBean;
import somo.common.data.DataProvider;
import somo.common.data.DataProviderSubscriber;

/**
 * The rolling and air resistance as a deceleration (m/s²) over the speed (m/s):
 * A + B·v + C·v². The coast-down calibration rolls out from speed and fits the curve to the
 * speeds and decelerations seen.
 */
public class DecelerationCurve {

	public static float A = 0.05f;
	public static float B = 0.0f;
	public static float C = 0.003f;

	/** The calibration needs a start above this speed and ends below the low one (km/h). */
	static final float START_SPEED = 25f, END_SPEED = 10f;
	static final int MIN_POINTS = 5;

	public interface DecelerationCurveListener {
		/** 1 ok, 2 low speed, 3 failed approximation, 4 cancelled. */
		void calibrationFinished(int result);

		void currentSpeed(float v, float a);
	}

	private DecelerationCurveListener listener;
	private final List<float[]> points = new ArrayList<float[]>();
	private float lastSpeed = -1;
	private long lastTime;

	/** Feeds the speed samples to a running calibration. */
	public final DataProviderSubscriber LISTENER = new DataProviderSubscriber() {
		@Override
		public void dataUpdated(DataBean bean, DataProvider provider) {
			sample(Protocol.getVelocity(), System.currentTimeMillis());
		}

		@Override
		public Collection<Integer> getDataTypes() {
			return Arrays.asList(1);
		}

		@Override
		public int getOrder() {
			return 0;
		}
	};

	public static float deceleration(float metresPerSecond) {
		return A + B * metresPerSecond + C * metresPerSecond * metresPerSecond;
	}

	public synchronized void startCalibration(DecelerationCurveListener listener) {
		this.listener = listener;
		points.clear();
		lastSpeed = -1;
	}

	public synchronized void cancelCalibration() {
		finish(4);
	}

	synchronized void sample(float kmh, long time) {
		DecelerationCurveListener l = listener;
		if (l == null) {
			return;
		}
		if (lastSpeed < 0) {
			if (kmh < START_SPEED) {
				finish(2);
				return;
			}
		} else if (time > lastTime) {
			float a = (lastSpeed - kmh) / 3.6f * 1000f / (time - lastTime);
			float v = (lastSpeed + kmh) / 2f / 3.6f;
			if (a > 0) {
				points.add(new float[] {v, a});
			}
			l.currentSpeed(kmh, a);
		}
		lastSpeed = kmh;
		lastTime = time;
		if (kmh < END_SPEED) {
			finish(fit() ? 1 : 3);
		}
	}

	private boolean fit() {
		if (points.size() < MIN_POINTS) {
			return false;
		}
		try {
			PolynomialFitter fitter = new PolynomialFitter(2, new LevenbergMarquardtOptimizer());
			for (float[] p : points) {
				fitter.addObservedPoint(1, p[0], p[1]);
			}
			PolynomialFunction f = fitter.fit();
			double[] c = f.getCoefficients();
			A = (float) c[0];
			B = c.length > 1 ? (float) c[1] : 0;
			C = c.length > 2 ? (float) c[2] : 0;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private void finish(int result) {
		DecelerationCurveListener l = listener;
		listener = null;
		if (l != null) {
			l.calibrationFinished(result);
		}
	}
}
