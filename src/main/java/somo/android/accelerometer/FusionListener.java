/*
 * Feeds accelerometer, gyroscope and magnetic-field events into the shared SensorFusion singleton,
 * which reports results to the proxy listener. The constructor registers all three sensors at the
 * fastest rate and sets the cadence range at once. The fusion instance is only assigned in
 * start(), so onSensorChanged depends on start() having run. close() unregisters the sensors but
 * leaves the fusion object running.
 */
package somo.android.accelerometer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import somo.common.ApplConfig;

import java.util.LinkedList;

import somo.android.file.FileManager;
import somo.phone.accelerometer.AccelerometerProxy;
import somo.phone.accelerometer.AccelerometerProxyListener;
import somo.phone.accelerometer.CadenceCalculator;
import somo.phone.accelerometer.Level;

import vc.core.R;

public class FusionListener extends AccelerometerProxy implements SensorEventListener {
	private static String TAG = "AccelerometerListener";
	private final Context ctx;
	private SensorManager sensorManager;
	private Sensor sensor;
	/**
	 * Assigned only in start(); onSensorChanged dereferences it for every event.
	 */
	private SensorFusion sensorFusion;
	private LinkedList<Byte> queue = new LinkedList<Byte>();
	public static final byte LOG_STOP = 0;
	public static final byte LOG_START = 1;

	private AccelerometerProxyListener mAccelerometerProxyListener;
	private FileManager fileManager;
	
	public FusionListener(Context ctx, FileManager fileManager, AccelerometerProxyListener accelerometerProxyListener) {
		this.ctx = ctx;
		this.fileManager = fileManager;
		mAccelerometerProxyListener = accelerometerProxyListener;
		
		sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
	    registerSensorManagerListeners();
	}
	
	@Override
	public void start() {
		Level.setZeroLevel(0.0, 0.0, 9.81f);
	    
	    // The same singleton is configured on every start: fusion mode, the proxy listener, then
	    // start().
	    sensorFusion = SensorFusion.INSTANCE;
	    sensorFusion.setMode(SensorFusion.Mode.FUSION);
	    sensorFusion.setAccelerometerProxyListener(mAccelerometerProxyListener);
	    sensorFusion.start();
	}
	
	@Override
    public void onSensorChanged(SensorEvent event) {
        // Only accelerometer events recompute the accelerometer/magnetometer orientation;
        // magnetometer events just store values used at the next accelerometer event, and
        // gyroscope events pass the whole event.
        switch(event.sensor.getType()) {
	        case Sensor.TYPE_ACCELEROMETER:
	            sensorFusion.setAccel(event.values);            
	            sensorFusion.calculateAccMagOrientation();
	            break;
	
	        case Sensor.TYPE_GYROSCOPE:
	        	sensorFusion.gyroFunction(event);
	            break;
	
	        case Sensor.TYPE_MAGNETIC_FIELD:
	            sensorFusion.setMagnet(event.values);
	            break;
        }
    }
    
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    
    
    /**
     * One listener serves all three sensor types, with onSensorChanged telling them apart by type;
     * the cadence range is read from the sport-specific preferences, falling back to the default
     * resource.
     */
    public void registerSensorManagerListeners() {
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(
            Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(
            Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(
            Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
        CadenceCalculator.setAccelerometerRange(Float.valueOf(ctx.getSharedPreferences(String.valueOf(ApplConfig.getSport()), Context.MODE_PRIVATE)
				.getString(ctx.getString(R.string.settings_cadence_filter),
						ctx.getString(R.string.default_cadence_filter))));
    } 
    
    @Override
    public void close() {
    	// unregisterListener(this) drops all three registrations; sensorFusion is not stopped
    	// here.
    	if (sensorManager != null) {
    		sensorManager.unregisterListener(this);	
    	}
    }
    
    @Override
	public AccelerometerProxyListener getAccelerometerProxyListener() {
		return mAccelerometerProxyListener;
	}
}
