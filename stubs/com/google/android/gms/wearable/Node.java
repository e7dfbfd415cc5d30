/*
 * Stand-in for Google Play services' Wearable API (a host: the Play services app and the watch).
 * Written from the app's calls; the watch is the one WearableHost declares.
 */
package com.google.android.gms.wearable;

/** A device connected to the phone. */
public interface Node {

	String getId();

	String getDisplayName();
}
