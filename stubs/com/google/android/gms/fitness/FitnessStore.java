/*
 * Stand-in for Google Play services' Fitness API (a host: the Play services app and the Fit
 * servers). Written from the app's calls; FitnessStore keeps what is inserted and answers the
 * reads and aggregates from it.
 */
package com.google.android.gms.fitness;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.fitness.request.SessionReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;
import com.google.android.gms.fitness.result.SessionReadResult;
import com.google.android.gms.fitness.result.SessionStopResult;

/**
 * The Fit store of this process: the sessions inserted with their data sets, and the data sets
 * inserted into the history. A client that is not connected is refused.
 */
public final class FitnessStore implements SessionsApi, HistoryApi {

	public static final FitnessStore INSTANCE = new FitnessStore();
	static final Status NOT_CONNECTED = new Status(4, "client not connected");

	private final Map<Session, List<DataSet>> sessions = new LinkedHashMap<Session, List<DataSet>>();
	private final List<DataSet> history = new ArrayList<DataSet>();

	private FitnessStore() {
	}

	public synchronized void reset() {
		sessions.clear();
		history.clear();
	}

	public synchronized List<Session> getSessions() {
		return new ArrayList<Session>(sessions.keySet());
	}

	@Override
	public PendingResult<SessionStopResult> stopSession(GoogleApiClient client, String identifier) {
		// This stub ignores the identifier and always returns an empty session list, unlike Fit,
		// which returns the sessions that the call stopped.
		return new PendingResult<SessionStopResult>(new SessionStopResult(client.isConnected() ? Status.SUCCESS : NOT_CONNECTED, new ArrayList<Session>()));
	}

	/** Refuses data points outside the session, as Fit does. */
	@Override
	public synchronized PendingResult<Status> insertSession(GoogleApiClient client, SessionInsertRequest request) {
		if (!client.isConnected()) {
			return new PendingResult<Status>(NOT_CONNECTED);
		}
		Session s = request.getSession();
		for (DataSet set : request.getDataSets()) {
			for (DataPoint p : set.getDataPoints()) {
				if (p.getStartTime(TimeUnit.MILLISECONDS) < s.getStartTime(TimeUnit.MILLISECONDS)
						|| p.getEndTime(TimeUnit.MILLISECONDS) > s.getEndTime(TimeUnit.MILLISECONDS)) {
					return new PendingResult<Status>(new Status(5008, "data point outside the session: " + p));
				}
			}
		}
		sessions.put(s, new ArrayList<DataSet>(request.getDataSets()));
		return new PendingResult<Status>(Status.SUCCESS);
	}

	@Override
	public synchronized PendingResult<SessionReadResult> readSession(GoogleApiClient client, SessionReadRequest request) {
		Map<Session, List<DataSet>> found = new LinkedHashMap<Session, List<DataSet>>();
		long from = request.getStartTime(TimeUnit.MILLISECONDS), to = request.getEndTime(TimeUnit.MILLISECONDS);
		for (Map.Entry<Session, List<DataSet>> e : sessions.entrySet()) {
			Session s = e.getKey();
			if (s.getEndTime(TimeUnit.MILLISECONDS) >= from && s.getStartTime(TimeUnit.MILLISECONDS) <= to) {
				List<DataSet> sets = new ArrayList<DataSet>();
				for (DataSet set : e.getValue()) {
					if (request.getDataTypes().contains(set.getDataType())) {
						sets.add(set);
					}
				}
				found.put(s, sets);
			}
		}
		return new PendingResult<SessionReadResult>(new SessionReadResult(found));
	}

	@Override
	public synchronized PendingResult<Status> insertData(GoogleApiClient client, DataSet dataSet) {
		if (!client.isConnected()) {
			return new PendingResult<Status>(NOT_CONNECTED);
		}
		history.add(dataSet);
		return new PendingResult<Status>(Status.SUCCESS);
	}

	/**
	 * One aggregate data set per requested type and bucket: average, max and min of the speeds or
	 * heart rates, the sum of the distances; a bucket is a session, or the whole range.
	 */
	@Override
	public synchronized PendingResult<DataReadResult> readData(GoogleApiClient client, DataReadRequest request) {
		List<long[]> buckets = new ArrayList<long[]>();
		long from = request.getStartTime(TimeUnit.MILLISECONDS), to = request.getEndTime(TimeUnit.MILLISECONDS);
		if (request.isBucketBySession()) {
			for (Session s : sessions.keySet()) {
				long a = s.getStartTime(TimeUnit.MILLISECONDS), b = s.getEndTime(TimeUnit.MILLISECONDS);
				if (b >= from && a <= to) {
					buckets.add(new long[] {a, b});
				}
			}
		} else {
			buckets.add(new long[] {from, to});
		}
		List<DataSet> all = new ArrayList<DataSet>(history);
		for (List<DataSet> sets : sessions.values()) {
			all.addAll(sets);
		}
		List<DataSet> result = new ArrayList<DataSet>();
		for (long[] bucket : buckets) {
			for (Map.Entry<DataType, DataType> agg : request.getAggregates().entrySet()) {
				List<Float> values = new ArrayList<Float>();
				for (DataSet set : all) {
					if (set.getDataType() != agg.getKey()) {
						continue;
					}
					for (DataPoint p : set.getDataPoints()) {
						if (p.getStartTime(TimeUnit.MILLISECONDS) >= bucket[0] && p.getEndTime(TimeUnit.MILLISECONDS) <= bucket[1]) {
							values.add(p.getValue(agg.getKey().getFields().get(0)).asFloat());
						}
					}
				}
				if (values.isEmpty()) {
					continue;
				}
				DataSet out = DataSet.create(new DataSource.Builder().setAppPackageName("fit.stand-in").setDataType(agg.getValue()).build());
				DataPoint p = out.createDataPoint().setTimeInterval(bucket[0], bucket[1], TimeUnit.MILLISECONDS);
				float sum = 0, max = -Float.MAX_VALUE, min = Float.MAX_VALUE;
				for (float v : values) {
					sum += v;
					max = Math.max(max, v);
					min = Math.min(min, v);
				}
				if (agg.getValue().getFields().contains(Field.FIELD_AVERAGE)) {
					p.getValue(Field.FIELD_AVERAGE).setFloat(sum / values.size());
					p.getValue(Field.FIELD_MAX).setFloat(max);
					p.getValue(Field.FIELD_MIN).setFloat(min);
				} else {
					p.getValue(Field.FIELD_DISTANCE).setFloat(sum);
				}
				out.add(p);
				result.add(out);
			}
		}
		return new PendingResult<DataReadResult>(new DataReadResult(result));
	}
}
