/*
 * Supplies the BLE versions of the sensor connection parts: the activity classes for connecting a
 * sensor or heart-rate monitor, and a heart-rate connector.
 */
package com.vc.ble;

import somo.android.sensor.ConnectSensor;
import somo.android.sensor.SensorConnectionFactory;
import somo.android.sensor.hrm.HrmConnector;
import somo.common.data.DataProviderObserver;

public class BLESensorConnectionFactory extends SensorConnectionFactory {

	@Override
	public Class<? extends ConnectSensor> getConnectSensorActivityClass() {
		return ConnectBLESensor.class;
	}

	@Override
	public Class<? extends ConnectSensor> getConnectHrmActivityClass() {
		return ConnectBLEHrmSensor.class;
	}

	@Override
	public HrmConnector createHrmConnector(DataProviderObserver dataListener) {
		BleHrmConnector connector = new BleHrmConnector(dataListener);
		// init runs before the connector is returned, so callers receive a connector that is
		// already initialized.
		connector.init();
		return connector;
	}

	@Override
	public boolean isBle() {
		// Always reports BLE, whatever the device.
		return true;
	}

}
