package somo.phone.accelerometer;

/**
 * Finds the pedal strokes on one axis: the signal swings between a minimum and a maximum, and a
 * stroke is a rise through the middle by more than the range. The cadence is the smoothed rate
 * of strokes.
 */
public class AxisCadence {

	/** Strokes further apart than this give no cadence. */
	static final long MAX_PERIOD = 3000L;

	private final int axis;
	private float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
	private float minPrev, maxPrev, delta;
	private boolean asc;
	private long lastStroke;
	private float cadence;

	AxisCadence(int axis) {
		this.axis = axis;
	}

	void update(float value, long timestamp, float range, float smoothRatio) {
		min = Math.min(min, value);
		max = Math.max(max, value);
		if (asc && value < max - range) {
			// a maximum was passed: a stroke
			asc = false;
			maxPrev = max;
			delta = maxPrev - minPrev;
			long period = timestamp - lastStroke;
			if (lastStroke > 0 && period > 0 && period < MAX_PERIOD) {
				float current = 60000f / period;
				cadence = cadence == 0 ? current : smoothRatio * current + (1 - smoothRatio) * cadence;
			}
			lastStroke = timestamp;
			min = value;
		} else if (!asc && value > min + range) {
			asc = true;
			minPrev = min;
			max = value;
		}
		if (lastStroke > 0 && timestamp - lastStroke > MAX_PERIOD) {
			cadence = 0;
		}
	}

	public float getCadence() { return cadence; }
	public int getAxis() { return axis; }
	public float getDelta() { return delta; }
	public float getMinPrev() { return minPrev; }
	public float getMaxPrev() { return maxPrev; }
	/** 1 while a cadence is found, else 0. */
	public float getStatus() { return cadence > 0 ? 1 : 0; }
	/** 1 while the signal rises, else 0. */
	public float isAsc() { return asc ? 1 : 0; }
}
