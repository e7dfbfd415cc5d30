/*
 * Stand-in for Google Play services' Fitness API (a host: the Play services app and the Fit
 * servers). Written from the app's calls; FitnessStore keeps what is inserted and answers the
 * reads and aggregates from it.
 */
package com.google.android.gms.fitness.data;

/** The value of one field: a number or an activity. */
public final class Value {

	private float value = Float.NaN;
	private String activity;

	public void setFloat(float value) {
		this.value = value;
	}

	public float asFloat() {
		return value;
	}

	public void setActivity(String activity) {
		this.activity = activity;
	}

	public String asActivity() {
		return activity;
	}

	@Override
	public String toString() {
		return activity != null ? activity : String.valueOf(value);
	}
}
