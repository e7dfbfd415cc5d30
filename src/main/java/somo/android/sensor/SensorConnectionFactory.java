/*
 * Keeps one process-wide factory that picks the sensor and heart-rate-monitor connection
 * activities and builds heart-rate-monitor connectors. buildInstance must run before INSTANCE is
 * read. It replaces INSTANCE only when the current one is missing or does not match the wanted BLE
 * mode.
 */
package somo.android.sensor;

import somo.android.sensor.hrm.ConnectHrmSensor;
import somo.android.sensor.hrm.HrmConnector;
import somo.common.data.DataProviderObserver;

public class SensorConnectionFactory {

	public static SensorConnectionFactory INSTANCE;
	private static boolean bleAvailable;

	public SensorConnectionFactory() {
	}
	
	public Class<? extends ConnectSensor> getConnectSensorActivityClass() {
		return ConnectVCSensor.class;
	}
	
	public Class<? extends ConnectSensor> getConnectHrmActivityClass() {
		return ConnectHrmSensor.class;
	}
	
	/**
	 * The connector is initialised before it is returned, so callers get it ready to use.
	 */
	public HrmConnector createHrmConnector(DataProviderObserver dataListener) {
		HrmConnector hrmc = new HrmConnector(dataListener);
		hrmc.init();
		return hrmc;
	}


	public boolean isBle() {
		return false;
	}
	
	public static boolean isBleAvailable() {
		return bleAvailable;
	}

	public static void setBleAvailable(boolean bleAvailable) {
		SensorConnectionFactory.bleAvailable = bleAvailable ;
	}
	
	public static void buildInstance(boolean isBle) {
		// BLE is chosen only if both flags are true; with bleAvailable false and isBle true, the
		// plain factory is used.
		if (bleAvailable && isBle) {
			// Use BLE
			if ( (INSTANCE == null) || (!INSTANCE.isBle())) {
				// create the BLE version of the class
				try {
					// Loaded by name so the BLE specific class is not referenced directly
					INSTANCE = (SensorConnectionFactory) Class.forName("com.vc.ble.BLESensorConnectionFactory").newInstance();
				} catch (Exception e) {
					// After a failed load INSTANCE keeps its old value, which is null on a first
					// call.
					e.printStackTrace();
				}
			} 
			
		} else {
			// Use the non-BLE version
			if ( (INSTANCE == null) || (INSTANCE.isBle())) {
				INSTANCE = new SensorConnectionFactory();
			} 
		}
	}
	
}
