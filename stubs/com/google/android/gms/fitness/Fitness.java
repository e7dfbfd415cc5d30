/*
 * Stand-in for Google Play services' Fitness API (a host: the Play services app and the Fit
 * servers). Written from the app's calls; FitnessStore keeps what is inserted and answers the
 * reads and aggregates from it.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Api;

public final class Fitness {

	public static final Api SESSIONS_API = new Api("Fitness.SESSIONS_API");
	public static final Api HISTORY_API = new Api("Fitness.HISTORY_API");
	public static final SessionsApi SessionsApi = FitnessStore.INSTANCE;
	public static final HistoryApi HistoryApi = FitnessStore.INSTANCE;

	private Fitness() {
	}
}
