/*
 * Stand-in for Google Play services' Wearable API (a host: the Play services app and the watch).
 * Written from the app's calls; the watch is the one WearableHost declares.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public final class Wearable {

	public static final Api API = new Api("Wearable.API");
	public static final DataApi DataApi = WearableHost.INSTANCE;
	public static final MessageApi MessageApi = WearableHost.INSTANCE;
	public static final NodeApi NodeApi = WearableHost.INSTANCE;

	private Wearable() {
	}
}
