/*
 * Stand-in for Google Play services (a host: the Play services app and its servers). Written from
 * the app's calls; it answers from what the app gave it, in this process.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {

	void onResult(R result);
}
