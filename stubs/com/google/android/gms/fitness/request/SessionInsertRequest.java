/*
 * Stand-in for Google Play services' Fitness API (a host: the Play services app and the Fit
 * servers). Written from the app's calls; FitnessStore keeps what is inserted and answers the
 * reads and aggregates from it.
 */
package com.google.android.gms.fitness.request;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Session;

public final class SessionInsertRequest {

	private Session session;
	private final List<DataSet> dataSets = new ArrayList<DataSet>();

	public static final class Builder {
		private final SessionInsertRequest request = new SessionInsertRequest();

		public Builder setSession(Session session) {
			request.session = session;
			return this;
		}

		public Builder addDataSet(DataSet dataSet) {
			request.dataSets.add(dataSet);
			return this;
		}

		public SessionInsertRequest build() {
			if (request.session == null) {
				throw new IllegalStateException("no session");
			}
			return request;
		}
	}

	public Session getSession() {
		return session;
	}

	public List<DataSet> getDataSets() {
		return dataSets;
	}
}
