/*
 * Acts as both provider and subscriber. start spawns one daemon thread that sleeps PERIOD ms and
 * then hands its single tick bean to the manager. This repeats until stop clears started and
 * interrupts the thread. As a subscriber it lists no types, so the manager never calls its
 * dataUpdated.
 */
package somo.common.data;

import java.util.Collection;
import java.util.Collections;

/**
 * Publishes a tick (type 8) every second, so that logging, the coach link and the screen go on
 * while no sensor data comes in.
 */
public class TimerData extends DataProvider implements DataProviderSubscriber, Runnable {

	public static final long PERIOD = 1000L;

	private final DataBean tick = new DataBean() {
		private static final long serialVersionUID = 1L;

		@Override
		public int getType() {
			return 8;
		}

		@Override
		public boolean merge(ApplicationData applicationData) {
			return true;
		}

		@Override
		public boolean isValid() {
			return true;
		}
	};
	private Thread thread;

	public TimerData(DataProviderManager manager) {
		super(manager, 8);
		addDataBean(tick);
	}

	@Override
	public synchronized void start() {
		// A non-null thread makes a repeated start do nothing, so there is never more than one
		// ticking thread per instance.
		if (thread == null) {
			started = true;
			thread = new Thread(this, "TimerData");
			thread.setDaemon(true);
			thread.start();
		}
	}

	@Override
	public synchronized void stop() {
		started = false;
		if (thread != null) {
			// The interrupt wakes a sleeping thread, which returns at once instead of after up to
			// a full period.
			thread.interrupt();
			thread = null;
		}
	}

	@Override
	public void run() {
		while (started) {
			try {
				Thread.sleep(PERIOD);
			} catch (InterruptedException e) {
				return;
			}
			// Re-checked after the sleep, since stop may have run while the thread was between
			// waking and publishing.
			if (started) {
				getDataProviderObserver().dataUpdated(this, tick);
			}
		}
	}

	@Override
	public void dataUpdated(DataBean bean, DataProvider provider) {
	}

	@Override
	public Collection<Integer> getDataTypes() {
		return Collections.emptyList();
	}

	@Override
	public int getOrder() {
		return 0;
	}
}
