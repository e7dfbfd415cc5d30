package somo.common.file;

import java.util.Map;
import java.util.TreeMap;

/**
 * Collects the notable events of a lap for the ride log: 3 coach link closed, 4 coach
 * connected, 8 GPS off, 9 GPS fix, 10 GPS on, 13 data update, 20 BLE measurement. Each log row
 * takes the events that came in since the row before.
 */
public class LoggableEventListener {

	public static final LoggableEventListener INSTANCE = new LoggableEventListener();

	private final Map<Integer, Integer> counts = new TreeMap<Integer, Integer>();
	private final StringBuilder details = new StringBuilder();

	private LoggableEventListener() {
	}

	public synchronized void addEvent(int code) {
		Integer n = counts.get(code);
		counts.put(code, n == null ? 1 : n + 1);
	}

	public synchronized void addEvent(int code, String detail) {
		addEvent(code);
		details.append(details.length() == 0 ? "" : " ").append(code).append(':').append(detail);
	}

	/** The events since the last call, as "code=count" and the details; then clears them. */
	synchronized String drain() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Integer, Integer> e : counts.entrySet()) {
			sb.append(sb.length() == 0 ? "" : " ").append(e.getKey()).append('=').append(e.getValue());
		}
		if (details.length() > 0) {
			sb.append(" ").append(details);
		}
		clear();
		return sb.toString().replace(',', ';');
	}

	public synchronized void clear() {
		counts.clear();
		details.setLength(0);
	}
}
