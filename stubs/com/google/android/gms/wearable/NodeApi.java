/*
 * Stand-in for Google Play services' Wearable API (a host: the Play services app and the watch).
 * Written from the app's calls; the watch is the one WearableHost declares.
 */
package com.google.android.gms.wearable;

import java.util.List;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface NodeApi {

	interface NodeListener {
		void onPeerConnected(Node peer);

		void onPeerDisconnected(Node peer);
	}

	interface GetConnectedNodesResult extends Result {
		List<Node> getNodes();
	}

	PendingResult<Result> addListener(GoogleApiClient client, NodeListener listener);

	PendingResult<Result> removeListener(GoogleApiClient client, NodeListener listener);

	PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client);
}
