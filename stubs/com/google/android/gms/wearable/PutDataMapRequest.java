/*
 * Stand-in for Google Play services' Wearable API (a host: the Play services app and the watch).
 * Written from the app's calls; the watch is the one WearableHost declares.
 */
package com.google.android.gms.wearable;

public class PutDataMapRequest {

	private final String path;
	private final DataMap dataMap = new DataMap();

	private PutDataMapRequest(String path) {
		this.path = path;
	}

	public static PutDataMapRequest create(String path) {
		return new PutDataMapRequest(path);
	}

	public DataMap getDataMap() {
		return dataMap;
	}

	public PutDataRequest asPutDataRequest() {
		DataMap copy = new DataMap();
		copy.putAll(dataMap);
		return new PutDataRequest(path, copy);
	}
}
