/*
 * Stand-in for Google Play services' Fitness API (a host: the Play services app and the Fit
 * servers). Written from the app's calls; FitnessStore keeps what is inserted and answers the
 * reads and aggregates from it.
 */
package com.google.android.gms.fitness.request;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.google.android.gms.fitness.data.DataType;

public final class SessionReadRequest {

	private long startMillis, endMillis;
	private final List<DataType> dataTypes = new ArrayList<DataType>();

	public static final class Builder {
		private final SessionReadRequest request = new SessionReadRequest();

		public Builder setTimeInterval(long start, long end, TimeUnit unit) {
			request.startMillis = unit.toMillis(start);
			request.endMillis = unit.toMillis(end);
			return this;
		}

		public Builder read(DataType dataType) {
			if (!request.dataTypes.contains(dataType)) {
				request.dataTypes.add(dataType);
			}
			return this;
		}

		public Builder enableServerQueries() {
			return this;
		}

		public Builder readSessionsFromAllApps() {
			return this;
		}

		public SessionReadRequest build() {
			return request;
		}
	}

	public long getStartTime(TimeUnit unit) { return unit.convert(startMillis, TimeUnit.MILLISECONDS); }
	public long getEndTime(TimeUnit unit) { return unit.convert(endMillis, TimeUnit.MILLISECONDS); }
	public List<DataType> getDataTypes() { return dataTypes; }
}
