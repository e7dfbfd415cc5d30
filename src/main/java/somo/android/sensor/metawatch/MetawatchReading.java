/*
 * Holds the latest Metawatch sample. parseData only stamps the arrival time, which
 * MetawatchConnector.isTimedOut checks against a 5000 ms limit. merge pushes the stored heart rate
 * into Protocol, and also into its statistics and the sound event handler when Protocol is
 * started.
 */
package somo.android.sensor.metawatch;

import ac.core.LifecycleManager;

import somo.common.Protocol;
import somo.common.data.ApplicationData;
import somo.common.data.DataBean;

public class MetawatchReading implements DataBean
{

  private static final String TAG = "MetawatchReading";

  protected long timestamp;

  protected int heartRate;
  
  /**
   * The buffer contents are not read; only the arrival time is recorded.
   */
  public void parseData(byte[] buffer)
  {
    setTimestamp(System.currentTimeMillis());
  }

  @Override
  public int getType()
  {
    return 4;
  }
  
  @Override
  public boolean merge(ApplicationData data)
  {
    Protocol.setHeartRate(heartRate);
    if (Protocol.isStarted())
    {
      Protocol.getHrmStats().update(heartRate);
      LifecycleManager.INSTANCE.getSoundEventHandler().onHeartRateEvent(heartRate);
    }
    return true;
  }

  @Override
  public boolean isValid()
  {
    return true;
  }

  public long getTimestamp()
  {
    return timestamp;
  }

  public void setTimestamp(long timestamp)
  {
    this.timestamp = timestamp;
  }
}
