/*
 * Stand-in for Google Play services' Fitness API (a host: the Play services app and the Fit
 * servers). Written from the app's calls; FitnessStore keeps what is inserted and answers the
 * reads and aggregates from it.
 */
package com.google.android.gms.fitness.request;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.google.android.gms.fitness.data.DataType;

/** Aggregates of data types over a time range, one bucket per session. */
public final class DataReadRequest {

	private final Map<DataType, DataType> aggregates = new LinkedHashMap<DataType, DataType>();
	private long startMillis, endMillis;
	private boolean bySession;

	public static final class Builder {
		private final DataReadRequest request = new DataReadRequest();

		public Builder aggregate(DataType input, DataType output) {
			request.aggregates.put(input, output);
			return this;
		}

		public Builder enableServerQueries() {
			return this;
		}

		public Builder bucketBySession(int minDuration, TimeUnit unit) {
			request.bySession = true;
			return this;
		}

		public Builder setTimeRange(long start, long end, TimeUnit unit) {
			request.startMillis = unit.toMillis(start);
			request.endMillis = unit.toMillis(end);
			return this;
		}

		public DataReadRequest build() {
			return request;
		}
	}

	public Map<DataType, DataType> getAggregates() { return aggregates; }
	public long getStartTime(TimeUnit unit) { return unit.convert(startMillis, TimeUnit.MILLISECONDS); }
	public long getEndTime(TimeUnit unit) { return unit.convert(endMillis, TimeUnit.MILLISECONDS); }
	public boolean isBucketBySession() { return bySession; }
}
