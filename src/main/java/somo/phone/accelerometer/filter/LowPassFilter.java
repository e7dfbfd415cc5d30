package somo.phone.accelerometer.filter;

/**
 * A first-order low-pass filter at the sampling RATE (Hz) and CUTOFF_FREQUENCY (Hz). ADAPTIVE
 * lets changes larger than TOLERANCE through faster, and NOISE_ATTENUATION damps those within it.
 */
public class LowPassFilter extends AccelerometerFilter {

	public static float RATE = 50f;
	public static float CUTOFF_FREQUENCY = 1f;
	public static boolean ADAPTIVE = true;
	public static float TOLERANCE = 1f;
	public static float NOISE_ATTENUATION = 3f;

	private float[] last;

	public LowPassFilter() {
		super(1);
	}

	@Override
	public float[] filter(float[] sample, long timestamp) {
		if (last == null) {
			last = sample.clone();
			return last.clone();
		}
		float dt = 1f / RATE;
		float rc = (float) (1 / (2 * Math.PI * CUTOFF_FREQUENCY));
		float alpha = dt / (rc + dt);
		for (int k = 0; k < sample.length; k++) {
			float a = alpha;
			if (ADAPTIVE) {
				a = Math.abs(sample[k] - last[k]) > TOLERANCE ? Math.min(1f, alpha * NOISE_ATTENUATION) : alpha / NOISE_ATTENUATION;
			}
			last[k] += a * (sample[k] - last[k]);
		}
		return last.clone();
	}
}
