package somo.android.sensor;

import android.os.Handler;

import somo.common.ApplConfig;

public interface SensorConnector {

	static final boolean DEBUG = ApplConfig.DEBUG;

	/**
	 * getState returns one of these values.
	 */
	static final int STATE_NONE = 0; // we're doing nothing
	static final int STATE_LISTEN = 1; // now listening for incoming connections
	static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
	static final int STATE_CONNECTED = 3; // now connected to a remote device


	public int getState();
	public Object getConnector();
	public void setHandler(Handler handle);
	public void connect(String address);
	public void stop();

}
