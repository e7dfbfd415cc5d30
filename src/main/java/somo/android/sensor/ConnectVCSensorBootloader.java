/*
 * Connects a sensor with only the base behaviour: the opened proxy becomes the shared connection,
 * and no listener starts.
 */
package somo.android.sensor;

public class ConnectVCSensorBootloader extends ConnectSensor {
	private final String TAG = "ConnectVCSensorBootloader";
	
	public ConnectVCSensorBootloader() {
		super();
	}
	
	@Override
	protected boolean connected(SensorConnector connector) {
		return super.connected(connector);
		
	}

}
