package somo.phone.accelerometer.filter;

/**
 * Smooths the accelerometer samples before the grade is taken: type 0 is a moving average over
 * the smooth length, type 1 the {@link LowPassFilter}.
 */
public class AccelerometerFilter {

	public static final int TYPE_AVERAGE = 0, TYPE_LOW_PASS = 1;
	public static int FILTER_TYPE = TYPE_AVERAGE;

	private final int length;
	private final float[][] window;
	private int count;

	public AccelerometerFilter(int length) {
		this.length = Math.max(1, length);
		window = new float[this.length][];
	}

	/** Returns the smoothed sample. */
	public float[] filter(float[] sample, long timestamp) {
		window[count++ % length] = sample.clone();
		int n = Math.min(count, length);
		float[] out = new float[sample.length];
		for (int i = 0; i < n; i++) {
			for (int k = 0; k < out.length; k++) {
				out[k] += window[i][k] / n;
			}
		}
		return out;
	}
}
