/*
 * Turns single-character command messages into calls on a BLE Connection and acts as that
 * connection's server-connection handler. The constructor registers the proxy with the connector,
 * and open and close events are passed on to the IConnectionListener. Reads that wait on the
 * device (sensitivity, version, voltage, calibration, table) run on new threads. Their results are
 * published through the lifecycle data provider manager, with the listener cast to SensorListener.
 * The current angle stream listener is kept in mAngleListener, which the calling thread and the
 * stop threads both use. The remaining handler callbacks do nothing.
 */
package com.vc.ble;

import ac.core.LifecycleManager;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import somo.common.ApplConfig;
import somo.common.Protocol;
import somo.common.data.sensor.SensitivityData;
import somo.common.data.sensor.SensorListener;
import somo.common.data.sensor.VersionData;
import somo.common.data.sensor.VoltageData;
import somo.common.data.sensor.XYStreamListener;
import somo.common.view.CalibrationViewHandler;
import somo.common.view.MagneticCalibrationViewHandler;
import somo.phone.btcom.connection.IConnectionListener;
import somo.phone.btcom.connection.IServerConnectionHandlerListener;

/**
 * Connection controller
 */
public class BLEConnectionProxy implements IServerConnectionHandlerListener {
    private final String TAG = "BLEConnectionProxy"; 
    private final IConnectionListener mConnectionListener;
	private final Connection mConnector;
	private XYStreamListener xyzListener;

	/**
	 * Both fields are stored before the proxy is registered with the connector, so any callback
	 * arriving through the handler finds them set.
	 */
	public BLEConnectionProxy(IConnectionListener listener, Connection connector) {
		mConnectionListener = listener;
		mConnector = connector;
		mConnector.setConnectionHandler(this);
	}

	@Override
	public Integer sendMessage(String message) {
		// The string is turned into bytes with the platform default charset. An empty string gives
		// an empty array, and message[0] in the byte overload then throws
		// ArrayIndexOutOfBoundsException.
		return sendMessage(message.getBytes());
	}

	@Override
    public Integer sendMessage(byte[] message) {
        Log.d(TAG, "sendMessage: " + Arrays.toString(message));
        // Only the first byte picks the command. Unknown codes fall through to default and do
        // nothing except return the length.
        switch (message[0]) {
        case (byte) 'f':
            // The rate is set even when no stream listener has been supplied through
            // setStreamListener; in that case streaming is not started.
            mConnector.setDataRate(100);
            if (xyzListener != null) {
                mConnector.startMagneticStreaming(xyzListener);
            }
            break;
        case (byte) 'O':
            mConnector.stopMagneticStreaming();
            break;
        case (byte) 'm':
            // The calibration view handler is built on the calling thread and only the calibration
            // runs on the new thread. mConnectionListener must also implement SensorListener, or
            // this cast throws ClassCastException.
            final MagneticCalibrationViewHandler handler = ((SensorListener) mConnectionListener).createMagneticCalibrationHandler();
            final CalibrationListener cl = new CalibrationListener(handler);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mConnector.calibrateSensor(cl);
                }
            }).start();
            break;
        case (byte) 'a':
            mConnector.setAccelerometerRate(ApplConfig.getAccelerometerRate());
            break;
        case (byte) 'r':
            // This case reads bytes 1 and 2, so the message needs at least three bytes. The OR of
            // the two bytes is zero only when both are zero: {'r',0,0} stops the stream, while
            // {'r',0,1} or {'r',5,0} starts one.
            if ((message[1] | message[2]) == 0) {
                //stop receiving angle data
                mConnector.sendCommand((byte) 2);
                mConnector.setAngleListener(null);
                if (mAngleListener != null) {
                    // The reference is captured because a start command can replace mAngleListener
                    // before this thread runs.
                    final AngleListener stopped = mAngleListener;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            stopped.onStop();
                            // a listener started meanwhile stays
                            if (mAngleListener == stopped) {
                                mAngleListener = null;
                            }
                        }
                    }).start();
                }
            } else {
                // The rate is set first, and onStart runs before the listener is attached to the
                // connector. Command 35 is sent only after the listener is attached.
                mConnector.setDataRate(ApplConfig.getUpdateDelay());
                mAngleListener = new DataSourceAngleListener();
                mAngleListener.onStart();
                mConnector.setAngleListener(mAngleListener);
                mConnector.sendCommand((byte) 35);
            }
            break;
        case (byte) 'u':
            //set sensitivity
            if (message.length > 1) {
                // The byte is read as an ASCII digit: '5' (53) minus '0' (48) gives 5. Bytes that
                // are not digits give values outside 0 to 9, which are passed on unchecked. The
                // value is applied to the device and then published as SensitivityData.
                int value = message[1] - '0';
                mConnector.setSensitivity(value);
                SensitivityData sd = new SensitivityData();
                sd.setSensitivity(value);
                LifecycleManager.INSTANCE.getDataProviderManager().dataUpdated((SensorListener) mConnectionListener, sd);
            } else {
                Log.e(TAG, "sensitivity wrong data size:" + message);
            }
            break;
        case (byte) 'o':
            //read sensitivity
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The read blocks, so it runs off the calling thread. Its value is published
                    // as it comes back.
                    int sensitivity = mConnector.readSensitivity();
                    SensitivityData sd = new SensitivityData();
                    sd.setSensitivity(sensitivity);
                    LifecycleManager.INSTANCE.getDataProviderManager().dataUpdated((SensorListener) mConnectionListener, sd);
                }
            }).start();
            break;
        case (byte) 'i':
            // request for version
            new Thread(new Runnable() {
                @Override
                public void run() {
                    VersionData vd = mConnector.readVersion();
                    // When the device gives no version, the fixed "4.5.0" is published instead, so
                    // a VersionData is published on every version request.
                    if (vd == null) {
                        vd = new VersionData();
                        vd.setVersion("4.5.0");
                    }
                    LifecycleManager.INSTANCE.getDataProviderManager().dataUpdated((SensorListener) mConnectionListener, vd);
                }
            }).start();
            break;
        case (byte) 'v':
            // request for voltage
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The newly built object is replaced at once by the read result. A null result
                    // becomes an empty VoltageData, so a voltage update is still published.
                    VoltageData vd = new VoltageData();
                    vd = mConnector.readVoltage();
                    if (vd == null) {
                        vd = new VoltageData();
                    }
                    LifecycleManager.INSTANCE.getDataProviderManager().dataUpdated((SensorListener) mConnectionListener, vd);
                }
            }).start();
            break;
        case (byte) 'b':
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // 'b' works as a toggle on the connector's own angle listener slot. With no
                    // listener attached, a CondensedAngleListener is installed and command 35
                    // starts the stream. The next 'b' stops the stream, reads the collected angle
                    // and computes the wheel ratio. If an 'r' start left a DataSourceAngleListener
                    // attached, the cast to CondensedAngleListener throws ClassCastException on
                    // this thread.
                    AngleListener al = mConnector.getAngleListener();
                    if (al != null) { 
                        al.onStop();
                        mConnector.sendCommand((byte) 2);
                        int angle = ((CondensedAngleListener)al).getAngle();
                        mConnector.setAngleListener(null);
                        CalibrationViewHandler cvh = ((SensorListener) mConnectionListener).createCalibrationViewHandler();
                        // ratio = round(1000 / π × tableLength / angle × calibrationDistance).
                        // With table 36, distance 10 and angle 1000: 318.31 × 36 = 11459.2,
                        // divided by 1000 gives 11.459, and times 10 gives 114.59, so the ratio is
                        // 115. An angle of 0 makes the double result Infinity, which rounds to
                        // Long.MAX_VALUE; the int cast turns that into -1, so it is rejected
                        // below.
                        int newRatio = (int) Math.round(1000 / Math.PI * Protocol.getTableLength() / angle * ApplConfig.getCalibrationDistance());
                        String errRep = "ratio=" + newRatio + ", old=" + ApplConfig.getWheelFactor() + ", c_dist=" + ApplConfig.getCalibrationDistance() + ", angle=" + angle + ", table=" + Protocol.getTableLength();
                        // Only ratios from 100 to 1000 inclusive reach the view as the new value.
                        // Any other ratio is reported as an incorrect result, with the diagnostic
                        // string as the exception message.
                        if (newRatio <= 1000 && newRatio >= 100) {
                            Log.d(TAG, "calibrate: " + errRep);
                            cvh.setCurrentValue(newRatio);
                        } else {
                            cvh.notifyIncorrectResult(new Exception(errRep));
                            Log.e(TAG, "calibrate: " + errRep);
                        }
                    } else {
                        al = new CondensedAngleListener();
                        mConnector.setAngleListener(al);                
                        al.onStart();
                        mConnector.sendCommand((byte) 35);
                    }
                }
            }).start();
            break;
        case 't':
            // The handler is created on the calling thread. On the new thread the table size is
            // read before the table is fetched, and that order is kept.
            final TableListener tl = new TableListener(((SensorListener) mConnectionListener).createMagneticCalibrationHandler());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mConnector.readTableSize();
                    mConnector.obtainMagneticTable(tl);
                }
            }).start();
            break;
        default:
            break;
        }
        // The byte count is returned whether the command ran, was ignored or is still running on a
        // thread, so it does not signal success.
        return message.length;
    }

    /**
     * This holds the listener of the current 'r' stream. It is set by a start and cleared by the
     * stop thread only while it still holds the listener that thread stopped. The 'b' commands do
     * not use this field.
     */
    private AngleListener mAngleListener;
	@Override
	public void close() throws IOException {
		mConnector.close();
	}

	@Override
	public void handleErrorClose(String message) {}

	@Override
	public void setStreamListener(XYStreamListener l) {
        xyzListener = l;
	}

	@Override
	public void handleOpen() {
		mConnectionListener.connectionOpened();
	}

	@Override
	public void handleClose(byte reason) {
		mConnectionListener.connectionClosed(reason);
	}

	/**
	 * Packets, input purging, received messages and queue events are ignored here. Angle and
	 * stream data reach the app through the listeners handed to the connector instead.
	 */
	@Override
	public void handlePacket(int packetType, InputStream is) throws IOException {}

	@Override
	public void purgeInputStream() {}

	@Override
	public void handleReceivedMessage(byte[] data) {}

	@Override
	public void handleQueuedMessageWasSent(Integer messageId) {}

	@Override
	public void handleOpenError(String message) {}

	@Override
	public boolean isConnected() {
		// While a connector is present, the answer comes from the connector's own status check.
		return mConnector != null ? 
				mConnector.checkConnectionStatus() :
				false;
	}

}
