/*
 * Feeds each sample to three per-axis stroke detectors and watches the length of the acceleration
 * vector for free fall. getCadence reads the preferred axis, which is chosen at call time from the
 * current per-axis cadences and swings. The tuning values are static and shared, and update reads
 * them on every sample.
 */
package somo.phone.accelerometer;

/**
 * Cadence (or stride) from the accelerometer's axes, and free fall: the length of the
 * acceleration below the zero-g level.
 */
public class CadenceCalculator {

	/**
	 * The array index matches the axis: 0 is x, 1 is y, 2 is z.
	 */
	private static final AxisCadence[] AXES = {new AxisCadence(0), new AxisCadence(1), new AxisCadence(2)};
	private static byte defaultAxis = 2;
	private static float range = 1.5f;
	private static float smoothRatio = 0.3f;
	/**
	 * The default is half of 9.81, so a sample counts as falling while its magnitude is below half
	 * of gravity.
	 */
	private static float zeroG = 4.905f;
	private static int cadenceAveragingInterval = 3;
	private static boolean calculateFall = true;
	private static boolean freeFall;
	private static FreeFallListener freeFallListener;

	/** Feeds one sample. */
	public static synchronized void update(float x, float y, float z, long timestamp) {
		float[] v = {x, y, z};
		for (int i = 0; i < 3; i++) {
			AXES[i].update(v[i], timestamp, range, smoothRatio);
		}
		if (calculateFall) {
			boolean falling = Math.sqrt(x * x + y * y + z * z) < zeroG;
			// The listener is told only when the state changes, not on every falling sample.
			if (falling != freeFall) {
				freeFall = falling;
				// A local copy is taken so that an unregister between the check and the call
				// cannot leave a null.
				FreeFallListener l = freeFallListener;
				if (l != null) {
					if (falling) {
						l.onFreeFallStarted(timestamp);
					} else {
						l.onFreeFallFinished(timestamp);
					}
				}
			}
		}
	}

	/** The cadence of the preferred axis. */
	public static float getCadence() {
		return getPreferredAxis().getCadence();
	}

	public static float getCadence(int axis) {
		return AXES[axis].getCadence();
	}

	/** The default axis while it finds a cadence, else the axis with the strongest swing that does. */
	public static synchronized AxisCadence getPreferredAxis() {
		AxisCadence best = AXES[defaultAxis];
		if (best.getCadence() > 0) {
			return best;
		}
		for (AxisCadence a : AXES) {
			// For example, say axis 2 has no cadence, axis 0 has 80 rpm with a swing of 3, and
			// axis 1 has 85 rpm with a swing of 5. Axis 0 first replaces axis 2, then axis 1 wins
			// with its larger swing. If no axis has a cadence, the default axis is returned, and
			// its cadence is 0.
			if (a.getCadence() > 0 && (best.getCadence() == 0 || a.getDelta() > best.getDelta())) {
				best = a;
			}
		}
		return best;
	}

	public static boolean isFreeFall() { return freeFall; }
	public static void registerFreeFallListener(FreeFallListener listener) { freeFallListener = listener; }
	public static void unregisterFreeFallListener() { freeFallListener = null; }
	public static void setCalculateFall(boolean on) { calculateFall = on; }
	public static void setAccelerometerRange(float value) { range = value; }
	/**
	 * An axis outside 0 to 2 falls back to z, so AXES[defaultAxis] stays in bounds.
	 */
	public static void setDefaultAxis(byte axis) { defaultAxis = axis < 0 || axis > 2 ? 2 : axis; }
	public static void setSmoothRatio(float ratio) { smoothRatio = ratio; }
	public static void setZeroG(float value) { zeroG = value; }
	public static int getCadenceAveragingInterval() { return cadenceAveragingInterval; }
	public static void setCadenceAveragingInterval(int samples) { cadenceAveragingInterval = samples; }
}
