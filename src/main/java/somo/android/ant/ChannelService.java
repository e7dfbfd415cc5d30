/*
 * Keeps at most one ANT+ channel per type code in controllers, keyed by the code. Clients reach it
 * through the ChannelServiceComm binder; the radio connection fills provider, and
 * onAllowAddChannel fires from whichever of setOnChannelChangedListener and onServiceConnected
 * comes second, if channels are free. Each add or close reports the ChannelInfo to the listener,
 * and losing the radio or destroying the service closes all channels.
 */
package somo.android.ant;

import java.util.LinkedHashMap;
import java.util.Map;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.dsi.ant.AntService;
import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntChannelProvider;
import com.dsi.ant.channel.ChannelNotAvailableException;

/**
 * Holds the ANT channels of the display: it binds the ANT Radio Service, tells its listener once
 * the radio has channels to add (a radio without them leaves the listener waiting), and opens one
 * channel per type code.
 */
public class ChannelService extends Service {

	private static final String TAG = "ChannelService";
	/** Device numbers of the channels: a base plus the type code. */
	static final int DEVICE_NUMBER_BASE = 4200;

	public interface ChannelChangedListener {
		void onChannelChanged(ChannelInfo channelInfo);

		void onAllowAddChannel(boolean allowChannel);
	}

	private final Map<Integer, AntChannelController> controllers = new LinkedHashMap<Integer, AntChannelController>();
	private ChannelChangedListener listener;
	private AntChannelProvider provider;
	private boolean radioBound;

	public class ChannelServiceComm extends Binder {

		public void setOnChannelChangedListener(ChannelChangedListener l) {
			listener = l;
			if (isAddChannelAllowed()) {
				l.onAllowAddChannel(true);
			}
		}

		public boolean isAddChannelAllowed() {
			return provider != null && provider.getNumChannelsAvailable() > 0;
		}

		public void addNewChannel(int deviceType) throws ChannelNotAvailableException {
			ChannelService.this.addNewChannel(deviceType);
		}

		public void closeChannel(int deviceType) {
			ChannelService.this.closeChannel(deviceType);
		}

		public void clearAllChannels() {
			ChannelService.this.clearAllChannels();
		}

		public Object getChannelControllerList() {
			synchronized (controllers) {
				return controllers.values().toString();
			}
		}
	}

	private final ServiceConnection radioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			provider = new AntService(service).getChannelProvider();
			ChannelChangedListener l = listener;
			if (l != null && provider.getNumChannelsAvailable() > 0) {
				l.onAllowAddChannel(true);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			provider = null;
			clearAllChannels();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			radioBound = AntService.bindService(this, radioConnection);
		} catch (Exception e) {
			Log.e(TAG, "ANT Radio Service not available", e);
		}
	}

	void addNewChannel(int deviceType) throws ChannelNotAvailableException {
		synchronized (controllers) {
			// A type already open is left as is, so a repeated add neither acquires a second
			// channel nor notifies.
			if (controllers.containsKey(deviceType)) {
				return;
			}
			if (provider == null) {
				throw new ChannelNotAvailableException("ANT Radio Service not connected");
			}
			AntChannel channel = provider.acquireChannel(this, AntChannelProvider.NETWORK_ANT_PLUS);
			// The type code indexes ANT_DEVICE_TYPE and fixes the device number, e.g. code 2 gives
			// ANT type 123 and device number 4202.
			ChannelInfo info = new ChannelInfo(deviceType, AntChannelController.ANT_DEVICE_TYPE[deviceType], DEVICE_NUMBER_BASE + deviceType);
			// Creating the controller opens the channel and starts its send timer.
			controllers.put(deviceType, new AntChannelController(channel, info));
			changed(info);
		}
	}

	void closeChannel(int deviceType) {
		AntChannelController c;
		synchronized (controllers) {
			// Removed under the lock, then closed and reported outside it, so a second close of
			// the same type finds nothing and does nothing.
			c = controllers.remove(deviceType);
		}
		if (c != null) {
			c.close();
			changed(c.getInfo());
		}
	}

	void clearAllChannels() {
		synchronized (controllers) {
			// Iterates a copy of the keys because closeChannel removes entries from the map; the
			// lock is reentrant, so the synchronized block in closeChannel does not block here.
			for (Integer type : controllers.keySet().toArray(new Integer[0])) {
				closeChannel(type);
			}
		}
	}

	private void changed(ChannelInfo info) {
		ChannelChangedListener l = listener;
		if (l != null) {
			l.onChannelChanged(info);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ChannelServiceComm();
	}

	@Override
	public void onDestroy() {
		clearAllChannels();
		// Only unbinds when the bind succeeded; channels are closed first, while the radio is
		// still bound.
		if (radioBound) {
			unbindService(radioConnection);
		}
		super.onDestroy();
	}
}
