/*
 * Stand-in for Google Play services (a host: the Play services app and its servers). Written from
 * the app's calls; it answers from what the app gave it, in this process.
 */
package com.google.android.gms.common.api;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * A client of the APIs it was built with. connect() succeeds when this process offers Play
 * services ({@link #setServicesAvailable}); the callbacks come on the main thread.
 */
public class GoogleApiClient {

	private static volatile boolean servicesAvailable = true;

	/** Whether the stand-in host offers Play services; a missing host fails each connect. */
	public static void setServicesAvailable(boolean available) {
		servicesAvailable = available;
	}

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(com.google.android.gms.common.ConnectionResult result);
	}

	public static class Builder {
		private final Context context;
		private final List<Api> apis = new ArrayList<Api>();
		private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
		private final List<OnConnectionFailedListener> failed = new ArrayList<OnConnectionFailedListener>();

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addApi(Api api) {
			apis.add(api);
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks cb) {
			callbacks.add(cb);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener l) {
			failed.add(l);
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}

	private final Builder config;
	private volatile boolean connected;

	private GoogleApiClient(Builder config) {
		this.config = config;
	}

	public boolean hasApi(Api api) {
		return config.apis.contains(api);
	}

	public Context getContext() {
		return config.context;
	}

	public void connect() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (servicesAvailable) {
					connected = true;
					for (ConnectionCallbacks cb : config.callbacks) {
						cb.onConnected(null);
					}
				} else {
					for (OnConnectionFailedListener l : config.failed) {
						l.onConnectionFailed(new com.google.android.gms.common.ConnectionResult(com.google.android.gms.common.ConnectionResult.SERVICE_MISSING));
					}
				}
			}
		});
	}

	public void disconnect() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}
}
