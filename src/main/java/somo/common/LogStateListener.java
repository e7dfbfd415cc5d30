package somo.common;

/**
 * Told by the log scheduler when a lap log starts and stops and when the trip is reset.
 */
public interface LogStateListener {

	void onLogStart(String fileName);

	/** The stats of the lap that stopped, or null when no log was running. */
	TripStats onLogStop();

	TripStats getTotalStats();

	void reset();
}
