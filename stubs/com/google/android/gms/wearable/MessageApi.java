/*
 * Stand-in for Google Play services' Wearable API (a host: the Play services app and the watch).
 * Written from the app's calls; the watch is the one WearableHost declares.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface MessageApi {

	interface MessageListener {
		void onMessageReceived(MessageEvent messageEvent);
	}

	PendingResult<Result> addListener(GoogleApiClient client, MessageListener listener);

	PendingResult<Result> removeListener(GoogleApiClient client, MessageListener listener);
}
