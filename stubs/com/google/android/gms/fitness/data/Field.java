/*
 * Stand-in for Google Play services' Fitness API (a host: the Play services app and the Fit
 * servers). Written from the app's calls; FitnessStore keeps what is inserted and answers the
 * reads and aggregates from it.
 */
package com.google.android.gms.fitness.data;

/** A named field of a data type. */
public final class Field {

	public static final Field FIELD_ACTIVITY = new Field("activity");
	public static final Field FIELD_SPEED = new Field("speed");
	public static final Field FIELD_RPM = new Field("rpm");
	public static final Field FIELD_BPM = new Field("bpm");
	public static final Field FIELD_LATITUDE = new Field("latitude");
	public static final Field FIELD_LONGITUDE = new Field("longitude");
	public static final Field FIELD_ALTITUDE = new Field("altitude");
	public static final Field FIELD_ACCURACY = new Field("accuracy");
	public static final Field FIELD_DISTANCE = new Field("distance");
	public static final Field FIELD_AVERAGE = new Field("average");
	public static final Field FIELD_MAX = new Field("max");
	public static final Field FIELD_MIN = new Field("min");

	private final String name;

	private Field(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
