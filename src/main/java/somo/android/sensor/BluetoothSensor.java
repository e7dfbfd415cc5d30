/*
 * Holds shared constants for Bluetooth sensors: activity request codes, handler message types and
 * bundle keys. It also has one helper that moves a connected sensor into the driving status.
 */
package somo.android.sensor;

import somo.common.ApplConfig;
import somo.common.data.sensor.SensorListener;

public class BluetoothSensor {

	public static final int TYPE_HR = 1;

	public static final int REQUEST_CONNECT_DEVICE = 1;
	public static final int REQUEST_ENABLE_BT = 2;
	public static final int REQUEST_CALIBRATION = 4;
	public static final int REQUEST_JUST_DISCOVER = 5;
	public static final int REQUEST_MAGNETIC_CALIBRATION = 333;

	// Message types sent from the BluetoothConnector Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_FAILED_TO_CONNECT = 5;
	
	// Key names received from the BluetoothConnector Handler
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";

	public static final String EXTRA_TYPE = "SENSOR_TYPE";

	/**
	 * Returns true only when the connector exists and reports itself connected. Status 10 is set
	 * and startDriving called only if the status is not already 10, so repeated calls do not
	 * restart driving.
	 */
	public static boolean startDrivingIfConnected(SensorListener connector) {
		if (connector != null && connector.isConnected()) {
			// status 10: driving
			if (connector.getStatus() != 10) {
				connector.setStatus((byte) 10);
				connector.startDriving();
			}
			if (ApplConfig.DEBUG) {
				System.out.println("BluetoothSensor.startDrivingIfConnected "
						+ connector.getStatus() + " - "
						+ 10);
			}
			return true;
		} else {
			return false;
		}
	}
}
