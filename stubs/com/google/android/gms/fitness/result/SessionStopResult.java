/*
 * Stand-in for Google Play services' Fitness API (a host: the Play services app and the Fit
 * servers). Written from the app's calls; FitnessStore keeps what is inserted and answers the
 * reads and aggregates from it.
 */
package com.google.android.gms.fitness.result;

import java.util.List;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Session;

public final class SessionStopResult implements Result {

	private final Status status;
	private final List<Session> sessions;

	public SessionStopResult(Status status, List<Session> sessions) {
		this.status = status;
		this.sessions = sessions;
	}

	@Override
	public Status getStatus() {
		return status;
	}

	public List<Session> getSessions() {
		return sessions;
	}
}
