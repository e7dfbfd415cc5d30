package somo.common.control;

/**
 * Carries out the start, stop, lap and pause commands of the delayed start, auto-lap and
 * auto-pause.
 */
public interface StartCommandListener {

	/** Shows that the start waits for its signal. */
	void getReady();

	void doStart();

	void doStop();

	void doLap();

	void onPause(boolean on);

	/** Hides the waiting notice; cancel tells that the start was cancelled. */
	void removeNotification(boolean cancel);
}
