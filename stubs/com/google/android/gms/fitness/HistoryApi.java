/*
 * Stand-in for Google Play services' Fitness API (a host: the Play services app and the Fit
 * servers). Written from the app's calls; FitnessStore keeps what is inserted and answers the
 * reads and aggregates from it.
 */
package com.google.android.gms.fitness;

import java.util.concurrent.TimeUnit;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

public interface HistoryApi {

	PendingResult<Status> insertData(GoogleApiClient client, DataSet dataSet);

	PendingResult<DataReadResult> readData(GoogleApiClient client, DataReadRequest request);

	/** An intent that shows the history of a data type in a Fit app. */
	class ViewIntentBuilder {
		private final Intent intent = new Intent("vnd.google.fitness.VIEW");

		public ViewIntentBuilder(Context context, DataType dataType) {
			intent.putExtra("data_type", dataType.getName());
		}

		public ViewIntentBuilder setTimeInterval(long start, long end, TimeUnit unit) {
			intent.putExtra("start_time", unit.toMillis(start));
			intent.putExtra("end_time", unit.toMillis(end));
			return this;
		}

		public Intent build() {
			return intent;
		}
	}
}
