/*
 * Stand-in for Google Play services (a host: the Play services app and its servers). Written from
 * the app's calls; it answers from what the app gave it, in this process.
 */
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

import android.os.Handler;
import android.os.Looper;

/** A result that is already there: await returns it, a callback gets it on the main thread. */
public class PendingResult<R extends Result> {

	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	public R await() {
		return result;
	}

	public R await(long time, TimeUnit unit) {
		return result;
	}

	public void setResultCallback(final ResultCallback<R> callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(result);
			}
		});
	}
}
