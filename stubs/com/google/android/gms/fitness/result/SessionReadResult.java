/*
 * Stand-in for Google Play services' Fitness API (a host: the Play services app and the Fit
 * servers). Written from the app's calls; FitnessStore keeps what is inserted and answers the
 * reads and aggregates from it.
 */
package com.google.android.gms.fitness.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Session;

public final class SessionReadResult implements Result {

	private final Map<Session, List<DataSet>> sessions = new LinkedHashMap<Session, List<DataSet>>();

	public SessionReadResult(Map<Session, List<DataSet>> sessions) {
		this.sessions.putAll(sessions);
	}

	@Override
	public Status getStatus() {
		return Status.SUCCESS;
	}

	public List<Session> getSessions() {
		return new ArrayList<Session>(sessions.keySet());
	}

	public List<DataSet> getDataSet(Session session) {
		List<DataSet> sets = sessions.get(session);
		return sets == null ? new ArrayList<DataSet>() : sets;
	}
}
