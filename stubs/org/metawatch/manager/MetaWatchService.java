/*
 * Stand-in for the MetaWatch Manager app and the watch it drives (a host). Written from the
 * app's calls; it records what the app shows on the watch.
 */
package org.metawatch.manager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The manager's service: while it runs, the watch of Preferences.watchMacAddress is connected. */
public class MetaWatchService extends Service {

	public static class Preferences {
		public static String watchMacAddress;
	}

	static volatile String connectedAddress;

	public static String getConnectedAddress() {
		return connectedAddress;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		connectedAddress = Preferences.watchMacAddress;
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		connectedAddress = null;
		Application.appMode = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
