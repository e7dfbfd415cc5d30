/*
 * Stand-in for Google Play services' Fitness API (a host: the Play services app and the Fit
 * servers). Written from the app's calls; FitnessStore keeps what is inserted and answers the
 * reads and aggregates from it.
 */
package com.google.android.gms.fitness.data;

import java.util.Arrays;
import java.util.List;

/** A kind of data and its fields. */
public final class DataType {

	public static final DataType TYPE_SPEED = new DataType("speed", Field.FIELD_SPEED);
	public static final DataType TYPE_HEART_RATE_BPM = new DataType("heart_rate.bpm", Field.FIELD_BPM);
	public static final DataType TYPE_CYCLING_PEDALING_CADENCE = new DataType("cycling.pedaling.cadence", Field.FIELD_RPM);
	public static final DataType TYPE_LOCATION_SAMPLE = new DataType("location.sample", Field.FIELD_LATITUDE, Field.FIELD_LONGITUDE, Field.FIELD_ACCURACY, Field.FIELD_ALTITUDE);
	public static final DataType TYPE_ACTIVITY_SEGMENT = new DataType("activity.segment", Field.FIELD_ACTIVITY);
	public static final DataType TYPE_DISTANCE_DELTA = new DataType("distance.delta", Field.FIELD_DISTANCE);
	public static final DataType TYPE_DISTANCE_CUMULATIVE = new DataType("distance.cumulative", Field.FIELD_DISTANCE);
	public static final DataType AGGREGATE_SPEED_SUMMARY = new DataType("speed.summary", Field.FIELD_AVERAGE, Field.FIELD_MAX, Field.FIELD_MIN);
	public static final DataType AGGREGATE_HEART_RATE_SUMMARY = new DataType("heart_rate.summary", Field.FIELD_AVERAGE, Field.FIELD_MAX, Field.FIELD_MIN);
	public static final DataType AGGREGATE_DISTANCE_DELTA = new DataType("distance.delta.aggregate", Field.FIELD_DISTANCE);

	private final String name;
	private final List<Field> fields;

	private DataType(String name, Field... fields) {
		this.name = name;
		this.fields = Arrays.asList(fields);
	}

	public String getName() {
		return name;
	}

	public List<Field> getFields() {
		return fields;
	}

	@Override
	public String toString() {
		return name;
	}
}
