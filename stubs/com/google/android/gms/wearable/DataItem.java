/*
 * Stand-in for Google Play services' Wearable API (a host: the Play services app and the watch).
 * Written from the app's calls; the watch is the one WearableHost declares.
 */
package com.google.android.gms.wearable;

import android.net.Uri;

/** An item of the data layer: its address and its values. */
public interface DataItem {

	Uri getUri();

	DataMap getDataMap();
}
