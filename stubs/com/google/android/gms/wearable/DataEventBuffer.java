/*
 * Stand-in for Google Play services' Wearable API (a host: the Play services app and the watch).
 * Written from the app's calls; the watch is the one WearableHost declares.
 */
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The events of one change; closed once read. */
public class DataEventBuffer implements Iterable<DataEvent> {

	private final List<DataEvent> events = new ArrayList<DataEvent>();

	DataEventBuffer(DataEvent event) {
		events.add(event);
	}

	@Override
	public Iterator<DataEvent> iterator() {
		return events.iterator();
	}

	public void close() {
		events.clear();
	}
}
