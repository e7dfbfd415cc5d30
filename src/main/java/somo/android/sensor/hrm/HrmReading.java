/*
 * Holds one heart rate sample and the time it was parsed, as data type 4 for the provider
 * framework; heartRate is not set anywhere in this class.
 */
package somo.android.sensor.hrm;

import ac.core.LifecycleManager;

import somo.common.Protocol;
import somo.common.data.ApplicationData;
import somo.common.data.DataBean;

public class HrmReading implements DataBean {
    private final static String TAG = "HrmReading";

    protected long timestamp;
    protected int heartRate;

    private static final long serialVersionUID = -5610566813195357352L;

    @Override
    public int getType() {
        return 4;
    }

    /**
     * Ignores the bytes and only stamps the current time, which HrmConnector.isTimedOut() compares
     * against.
     */
    public void parseData(byte[] data) {
        setTimestamp(System.currentTimeMillis());
    }

    @Override
    public boolean merge(ApplicationData appl) {
        // The rate is published to Protocol on every merge, but the stats and sound event update
        // only while a session is started and not paused.
        Protocol.setHeartRate(this.heartRate);
        if (Protocol.isStarted() && !Protocol.isPaused()) {
            Protocol.getHrmStats().update(heartRate);
            LifecycleManager.INSTANCE.getSoundEventHandler().onHeartRateEvent(this.heartRate);
        }

        return true;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

}
