package somo.common.control;

import somo.common.ApplConfig;
import somo.common.Protocol;

/**
 * The delayed start (0 at once, 1 on the first pedal stroke, 2 on reaching V_start), the pause by
 * speed and the stop signal, handed to the start listener.
 */
public class DelayedStartListener {

	public static final DelayedStartListener INSTANCE = new DelayedStartListener();

	private StartCommandListener listener;
	private volatile byte waitingFor = 0;

	private DelayedStartListener() {
	}

	public void setStartListener(StartCommandListener listener) {
		this.listener = listener;
	}

	public void scheduleStart(byte mode) {
		StartCommandListener l = listener;
		if (l == null) {
			return;
		}
		if (mode == 0) {
			waitingFor = 0;
			l.doStart();
		} else {
			waitingFor = mode;
			l.getReady();
		}
	}

	public void cancelStart() {
		if (waitingFor != 0) {
			waitingFor = 0;
			StartCommandListener l = listener;
			if (l != null) {
				l.removeNotification(true);
			}
		}
	}

	public void onPedalSignal() {
		signal((byte) 1);
	}

	public void onV0Signal() {
		signal((byte) 2);
	}

	private void signal(byte mode) {
		StartCommandListener l = listener;
		if (waitingFor == mode && l != null) {
			waitingFor = 0;
			l.removeNotification(false);
			l.doStart();
		}
	}

	/** With the pause mode on, a ride pauses below the pause speed and goes on above it. */
	public void onPauseSpeedSignal(boolean currentPauseStatus) {
		StartCommandListener l = listener;
		if (ApplConfig.isPauseMode() && Protocol.isStarted() && Protocol.isPaused() != currentPauseStatus) {
			Protocol.setPaused(currentPauseStatus);
			if (l != null) {
				l.onPause(currentPauseStatus);
			}
		}
	}

	/** The stop signal ends the ride when the stop mode is on. */
	public void onAstpSignal() {
		StartCommandListener l = listener;
		if (ApplConfig.isStopMode() && Protocol.isStarted() && l != null) {
			l.doStop();
		}
	}
}
