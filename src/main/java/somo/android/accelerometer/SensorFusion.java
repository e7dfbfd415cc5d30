package somo.android.accelerometer;

import java.util.Timer;
import java.util.TimerTask;

import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import somo.phone.accelerometer.AccelerometerProxyListener;

/**
 * The phone's orientation from its accelerometer, magnetometer and gyroscope: the accelerometer
 * and magnetometer give an absolute orientation, the gyroscope a fast one; in FUSION mode a
 * complementary filter blends them every {@link #FUSION_PERIOD} ms. The accelerometer samples
 * also go to the listener set.
 */
public class SensorFusion {

	public static final SensorFusion INSTANCE = new SensorFusion();

	public enum Mode {
		ACC_MAG, GYRO, FUSION
	}

	static final long FUSION_PERIOD = 30;
	/** The gyroscope's share of the fused orientation. */
	static final float GYRO_WEIGHT = 0.98f;
	private static final float NS2S = 1.0f / 1000000000.0f;

	private Mode mode = Mode.ACC_MAG;
	private final float[] accel = new float[3];
	private final float[] magnet = new float[3];
	private final float[] accMagOrientation = new float[3];
	private final float[] gyroOrientation = new float[3];
	private final float[] fusedOrientation = new float[3];
	private long gyroTimestamp;
	private boolean accMagReady;
	private Timer timer;
	private AccelerometerProxyListener listener;

	private SensorFusion() {
	}

	public synchronized void setMode(Mode mode) {
		this.mode = mode;
	}

	public void setAccelerometerProxyListener(AccelerometerProxyListener listener) {
		this.listener = listener;
	}

	public synchronized void start() {
		if (timer == null) {
			timer = new Timer("SensorFusion", true);
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					fuse();
				}
			}, FUSION_PERIOD, FUSION_PERIOD);
		}
	}

	public void setAccel(float[] values) {
		synchronized (this) {
			System.arraycopy(values, 0, accel, 0, 3);
		}
		AccelerometerProxyListener l = listener;
		if (l != null) {
			l.dataReceived(values[0], values[1], values[2], System.currentTimeMillis());
		}
	}

	public synchronized void setMagnet(float[] values) {
		System.arraycopy(values, 0, magnet, 0, 3);
	}

	/** The orientation from gravity and the magnetic field, once both are known. */
	public synchronized void calculateAccMagOrientation() {
		float[] r = new float[9];
		if (SensorManager.getRotationMatrix(r, null, accel, magnet)) {
			SensorManager.getOrientation(r, accMagOrientation);
			if (!accMagReady) {
				System.arraycopy(accMagOrientation, 0, gyroOrientation, 0, 3);
				accMagReady = true;
			}
		}
	}

	/** Integrates the gyroscope's rates into its orientation. */
	public synchronized void gyroFunction(SensorEvent event) {
		if (gyroTimestamp != 0) {
			final float dt = (event.timestamp - gyroTimestamp) * NS2S;
			for (int i = 0; i < 3; i++) {
				gyroOrientation[i] += event.values[i] * dt;
			}
		}
		gyroTimestamp = event.timestamp;
	}

	synchronized void fuse() {
		for (int i = 0; i < 3; i++) {
			switch (mode) {
			case ACC_MAG:
				fusedOrientation[i] = accMagOrientation[i];
				break;
			case GYRO:
				fusedOrientation[i] = gyroOrientation[i];
				break;
			default:
				fusedOrientation[i] = accMagReady ? GYRO_WEIGHT * gyroOrientation[i] + (1 - GYRO_WEIGHT) * accMagOrientation[i] : gyroOrientation[i];
				gyroOrientation[i] = fusedOrientation[i];
				break;
			}
		}
	}
}
