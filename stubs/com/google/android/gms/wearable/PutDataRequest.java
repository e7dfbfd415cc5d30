/*
 * Stand-in for Google Play services' Wearable API (a host: the Play services app and the watch).
 * Written from the app's calls; the watch is the one WearableHost declares.
 */
package com.google.android.gms.wearable;

import android.net.Uri;

/** A data item to put, at a path. */
public class PutDataRequest implements DataItem {

	private final Uri uri;
	private final DataMap dataMap;

	PutDataRequest(String path, DataMap dataMap) {
		this.uri = new Uri.Builder().scheme("wear").path(path).build();
		this.dataMap = dataMap;
	}

	@Override
	public Uri getUri() {
		return uri;
	}

	@Override
	public DataMap getDataMap() {
		return dataMap;
	}
}
