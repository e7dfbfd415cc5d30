/*
 * Starts reading from a sensor link that is already open: once the base class reports a
 * connection, the provider registered under id 6 is fetched from the lifecycle manager and given
 * that connector, which starts its read thread.
 */
package somo.android.sensor.metawatch;

import ac.core.LifecycleManager;

import somo.android.sensor.ConnectSensor;
import somo.android.sensor.SensorConnector;
import somo.phone.btcom.connection.ConnectorProxy;

public class ConnectMetawatch extends ConnectSensor
{
  
  private final LifecycleManager mLifecycleManager = LifecycleManager.INSTANCE;

  private final String TAG = "ConnectMetawatch";
  
  public ConnectMetawatch()
  {
    
  }
  
  @Override
  protected boolean connected(SensorConnector connector)
  {
    // provider id 6 is the Metawatch connector
    MetawatchConnector metawatch = (MetawatchConnector)mLifecycleManager.getDataProviderManager().getProvider(6);
    metawatch.start((ConnectorProxy) connector.getConnector());
    return true;
  }
}
