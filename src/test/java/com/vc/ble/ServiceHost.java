/*
 * Serves starts and binds of services whose class is in com.vc.ble inside the test process, with
 * Robolectric service controllers kept in static maps until reset(). startService posts the work
 * to the main looper: it creates the service if needed, delivers the start command, and on a fresh
 * creation connects the connections already recorded for that component. bindService records the
 * connection and, if the service already runs, posts its binder to it. All other intents go to
 * Robolectric's own ShadowContextImpl.
 */
package com.vc.ble;

import java.util.HashMap;
import java.util.Map;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The part of Android that runs the BLE services, which Robolectric leaves out: a start creates
 * the service once and delivers the intent on the main thread, and a bind with flag 0 is
 * answered only once the service runs, with its own binder. Other services go to Robolectric.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ServiceHost extends ShadowContextImpl {

	/**
	 * One controller per component, replaced when its service has stopped itself; static, so it
	 * outlives a test unless reset() clears it.
	 */
	static final Map<ComponentName, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * Connections recorded by bindService, looked up by startService so a bind made before the
	 * start is still answered.
	 */
	static final Map<ServiceConnection, ComponentName> bound = new HashMap<>();
	static final Handler main = new Handler(Looper.getMainLooper());

	/**
	 * Only explicit intents qualify: an intent without a component, or with a class such as
	 * "com.vc.bleach.X", goes to Robolectric.
	 */
	static boolean hosted(Intent intent) {
		return intent.getComponent() != null && intent.getComponent().getClassName().startsWith("com.vc.ble.");
	}

	@SuppressWarnings("unchecked")
	@Override
	@Implementation
	protected ComponentName startService(Intent intent) {
		if (!hosted(intent)) {
			return super.startService(intent);
		}
		final ComponentName name = intent.getComponent();
		main.post(() -> {
			ServiceController<? extends Service> c = running.get(name);
			// A new controller is built when none exists or the running service stopped itself,
			// and it takes the old one's place in the map.
			final boolean created = c == null || org.robolectric.Shadows.shadowOf(c.get()).isStoppedBySelf();
			if (created) {
				try {
					c = Robolectric.buildService((Class<? extends Service>) Class.forName(name.getClassName()), intent).create();
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
				running.put(name, c);
			}
			// Every start, first or repeated, delivers flags 0 and start id 1.
			c.withIntent(intent).startCommand(0, 1);
			for (Map.Entry<ServiceConnection, ComponentName> e : bound.entrySet()) {
				// Bound connections hear of the service only on the start that created it, so a
				// second start of a running service does not call them again.
				if (created && name.equals(e.getValue())) {
					e.getKey().onServiceConnected(name, c.get().onBind(intent));
				}
			}
		});
		return name;
	}

	@Override
	@Implementation
	protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
		if (!hosted(intent)) {
			return super.bindService(intent, connection, flags);
		}
		// Recorded even when the service is not yet running, so the start that later creates it
		// connects this connection.
		bound.put(connection, intent.getComponent());
		final ServiceController<? extends Service> c = running.get(intent.getComponent());
		if (c != null) {
			// onBind runs now on the caller's thread; only the callback waits for the main looper.
			final IBinder binder = c.get().onBind(intent);
			main.post(() -> connection.onServiceConnected(intent.getComponent(), binder));
		}
		return true;
	}

	@Override
	@Implementation
	protected void unbindService(ServiceConnection connection) {
		// A connection this shadow never recorded is passed to Robolectric to unbind.
		if (bound.remove(connection) == null) {
			super.unbindService(connection);
		}
	}

	/** Ends the services, as the app's process ends. */
	public static void reset() {
		// Each service gets onDestroy before the maps are emptied, so the next test starts with
		// none running or bound.
		for (ServiceController<? extends Service> c : running.values()) {
			c.destroy();
		}
		running.clear();
		bound.clear();
	}
}
