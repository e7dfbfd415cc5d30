/*
 * When ConnectSensor reports a connected sensor, this class hands that sensor's connector to the
 * HRM data provider, which starts its reader thread.
 */
package somo.android.sensor.hrm;

import ac.core.LifecycleManager;

import somo.android.sensor.ConnectSensor;
import somo.android.sensor.SensorConnector;
import somo.phone.btcom.connection.ConnectorProxy;

public class ConnectHrmSensor extends ConnectSensor {
    private final LifecycleManager mLifecycleManager;
    private final String TAG = "ConnectHrmSensor";

    public ConnectHrmSensor() {
        mLifecycleManager = LifecycleManager.INSTANCE;
    }

    @Override
    protected boolean connected(SensorConnector sensor) {
        // Provider 4 is cast to HrmConnector, so that id has to be registered with an HrmConnector
        // before a sensor connects.
        HrmConnector hrm = (HrmConnector) mLifecycleManager.getDataProviderManager().getProvider(4);
        hrm.start((ConnectorProxy) sensor.getConnector());
        return true;
    }
}
