/*
 * Stand-in for the ANT Radio Service and its SDK (a host: the ANT Radio Service app and the radio).
 * Written from the app's calls.
 */
package com.dsi.ant;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Handler;
import android.os.Looper;

/**
 * The ANT Radio Service. bindService connects (on the main thread) when the service is installed
 * on this device ({@link #setInstalled}), and throws when it is not, as a missing package does.
 */
public class AntService {

	private final IBinder binder;

	/** The service behind a binder from bindService. */
	public AntService(IBinder binder) {
		this.binder = binder;
	}

	public com.dsi.ant.channel.AntChannelProvider getChannelProvider() {
		return com.dsi.ant.channel.AntChannelProvider.RADIO;
	}

	public static final ComponentName COMPONENT = new ComponentName("com.dsi.ant.service.socket", "com.dsi.ant.service.AntRadioService");
	private static volatile boolean installed = true;

	public static void setInstalled(boolean on) {
		installed = on;
	}

	public static boolean isInstalled() {
		return installed;
	}

	public static boolean bindService(Context context, final ServiceConnection connection) {
		if (!installed) {
			throw new SecurityException("ANT Radio Service not installed");
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				connection.onServiceConnected(COMPONENT, new Binder());
			}
		});
		return true;
	}
}
