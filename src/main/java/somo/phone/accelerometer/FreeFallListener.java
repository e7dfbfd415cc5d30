package somo.phone.accelerometer;

/**
 * Told when a free fall (a jump) starts and ends; times in ms.
 */
public interface FreeFallListener {

	void onFreeFallStarted(long timestamp);

	void onFreeFallFinished(long timestamp);
}
