/*
 * Stand-in for Google Play services' Fitness API (a host: the Play services app and the Fit
 * servers). Written from the app's calls; FitnessStore keeps what is inserted and answers the
 * reads and aggregates from it.
 */
package com.google.android.gms.fitness.result;

import java.util.List;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataSet;

public final class DataReadResult implements Result {

	private final List<DataSet> dataSets;

	public DataReadResult(List<DataSet> dataSets) {
		this.dataSets = dataSets;
	}

	@Override
	public Status getStatus() {
		return Status.SUCCESS;
	}

	public List<DataSet> getDataSets() {
		return dataSets;
	}
}
