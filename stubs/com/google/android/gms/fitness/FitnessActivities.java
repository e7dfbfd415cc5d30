/*
 * Stand-in for Google Play services' Fitness API (a host: the Play services app and the Fit
 * servers). Written from the app's calls; FitnessStore keeps what is inserted and answers the
 * reads and aggregates from it.
 */
package com.google.android.gms.fitness;

public final class FitnessActivities {

	public static final String BIKING = "biking";

	private FitnessActivities() {
	}
}
