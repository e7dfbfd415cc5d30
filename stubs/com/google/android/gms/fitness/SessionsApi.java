/*
 * Stand-in for Google Play services' Fitness API (a host: the Play services app and the Fit
 * servers). Written from the app's calls; FitnessStore keeps what is inserted and answers the
 * reads and aggregates from it.
 */
package com.google.android.gms.fitness;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.fitness.request.SessionReadRequest;
import com.google.android.gms.fitness.result.SessionReadResult;
import com.google.android.gms.fitness.result.SessionStopResult;

public interface SessionsApi {

	PendingResult<SessionStopResult> stopSession(GoogleApiClient client, String identifier);

	PendingResult<Status> insertSession(GoogleApiClient client, SessionInsertRequest request);

	PendingResult<SessionReadResult> readSession(GoogleApiClient client, SessionReadRequest request);

	/** An intent that shows a session in a Fit app. */
	class ViewIntentBuilder {
		private final Intent intent = new Intent("vnd.google.fitness.VIEW");

		public ViewIntentBuilder(Context context) {
		}

		public ViewIntentBuilder setPreferredApplication(String packageName) {
			intent.setPackage(packageName);
			return this;
		}

		public ViewIntentBuilder setSession(Session session) {
			intent.putExtra("session_id", session.getIdentifier());
			return this;
		}

		public Intent build() {
			return intent;
		}
	}
}
