/*
 * Turns raw GPS fixes into speed, acceleration and distance for the app, running them on its own
 * thread. start() spawns that thread, and run() prepares a Looper, subscribes to GPS updates and
 * creates the Handler before looping. onLocationChanged and close post messages to that Handler,
 * so updateApplication and the unsubscribe both run on the GPS thread. Each usable fix writes the
 * static Protocol state, notifies the DataProviderManager and, between onLogStart and onLogStop,
 * adds to the current TripStats.
 */
package somo.android.gps;

import ac.core.SettingsManager;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import somo.android.file.LogScheduler;
import somo.android.sound.SoundEventHandler;
import somo.common.ApplConfig;
import somo.common.LogStateListener;
import somo.common.Protocol;
import somo.common.TripStats;
import somo.common.data.DataProvider;
import somo.common.data.DataProviderManager;
import somo.common.data.LocationData;
import somo.common.data.MotionData;
import somo.common.file.LoggableEventListener;

/**
 * Implements one of the sensor system update listeners. In addition to 
 * simple callback functionality, here:
 * - continuously monitors vehicle activity
 *  and switches the logger's mode in case of activity detection.
 */
public class GPSListener extends DataProvider implements Runnable, LocationListener, LogStateListener {
	
	static private final boolean ONSCREEN_DEBUG = false;
	
	private static final String TAG = "GPS";
	private Context ctx;
	private final DataProviderManager mDataProviderListener;
	private final LocationData mLocationData;	
	private final MotionData mMotionData;	

	/**
	 * Becomes true on the first fix processed with a previous fix and speed source 2; nothing
	 * shown clears it.
	 */
	private boolean active = false;
	
	/**
	 * Volatile because log start and stop set it from the caller's thread while the GPS thread
	 * reads it.
	 */
	private volatile boolean logStarted = false;

	private final LogScheduler logger;
	
	
	private SoundEventHandler soundEventHandler;

	private TripStats stats;
	
	@SuppressWarnings("unused")
	private long startLogTime;
	
	/**
	 * Previous fix, or null before the first one; while null, isFixed() is false and no speed or
	 * distance is derived.
	 */
	private Location locationOld;
	private LocationManager  mgr;
	
    public GPSListener(Context ctx, DataProviderManager dataProviderListener, LogScheduler logger) {
    	super(dataProviderListener, 2);
    	this.ctx = ctx;
 		this.logger = logger;
 		this.mDataProviderListener = dataProviderListener;

 		this.mLocationData = new LocationData();
 		addDataBean(mLocationData);
 		
 		this.mMotionData = new MotionData();
 		addDataBean(mMotionData);
     }

    public void registerSoundEventHandler(SoundEventHandler eventHandler) {
    	this.soundEventHandler = eventHandler;
    }

    public void unregisterSoundEventHandler() {
    	this.soundEventHandler = null;
    }

	public void run() {
		if (SettingsManager.DEBUG) Log.d(TAG, ">>>started!!!: ");
		// Needed so that requestLocationUpdates, which has no Looper argument, and the new Handler
		// both bind to this thread.
		Looper.prepare();
		mgr = ((LocationManager) this.ctx.getSystemService(Context.LOCATION_SERVICE));
		//Request GPS updates at most every 0.5 sec and after at least 1 m
		mgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 1, this);
		// Assigned before Looper.loop(), and callbacks are only delivered once the loop runs, so
		// onLocationChanged finds mHandler set.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				int msgId = msg.what;
				switch (msgId) {
				case LOCATION_UPDATED:
					// Keeps a NaN velocity from reaching v_old and poisoning the acceleration.
					if (Float.isNaN(Protocol.getVelocity())) {
						Protocol.setVelocity(0);
					}			
					Location loc = (Location) msg.obj;
					updateApplication(loc);
					break;
				case CLOSE_LISTENER:
					// Unsubscribes before quitting, so that no further fixes are queued to a dead
					// Looper; loop() then returns and the thread ends.
					mgr.removeUpdates(GPSListener.this);
					Looper.myLooper().quit();
					break;
				}
			}
		};
		Looper.loop();
	}
	
	public void onLogStart(String logName) {
		this.stats = new TripStats();
		this.stats.setLap(Protocol.getLap());	
		this.logStarted = true;
		startLogTime = System.currentTimeMillis();
	}

	/**
	 * Returns null when no log is running. Otherwise the average is 3600*distance/time, so 1000
	 * and 120000 give 30.
	 */
	public TripStats onLogStop() {
		if(!this.logStarted) return null;
		if (this.stats != null && this.stats.getTime() > 0) {
			this.stats.setAvgSpeed(3600*this.stats.getDistance()/this.stats.getTime());
		}
		this.logStarted = false;
		return this.stats;
	}
	
	private void updateApplication(final Location location) {
		// Limit on plausible acceleration, in km/h per second, given the 1000*(km/h)/ms formula
		// below.
		final float epsilon = 50.0f;
		Protocol.setPosition(location.getLatitude(), location.getLongitude(), (float)location.getAltitude(), location.getTime());

		LoggableEventListener.INSTANCE.addEvent(9);

		float v_old = Protocol.getVelocity();

		float a_temp = 0;
		// Android reports speed in m/s, so multiplying by 3.6 gives km/h.
		float v = 3.6f*location.getSpeed();
		
		long interval;
		float dist;	

		if (SettingsManager.DEBUG) Log.d(TAG, "update():" + (ApplConfig.getSpeedSource()==2));
		
		// Only runs with a previous fix and speed source 2; otherwise only the position is stored
		// and the fix is remembered.
		if (locationOld != null && ApplConfig.getSpeedSource()==2) {
			active = true;
			logger.setLogMode((byte) 2);

			interval = location.getTime() - locationOld.getTime();
			Protocol.setTime(interval);

			//distance between the two fixes
	 		dist = location.distanceTo(locationOld);

			if (SettingsManager.DEBUG) Log.i(TAG, "updateApplication(): " + interval + ", " + dist);
		    // A zero or negative interval, from equal or reordered timestamps, leaves a_temp at 0
		    // and avoids division by zero. Example: 20 to 30 km/h in 1000 ms gives 10.
		    if (interval > 0) {
		    	//Calculate acceleration from the speed change
		    	a_temp = 1000.0f*(v - v_old) / interval;
		    }

		    //If acceleration > epsilon we try to calculate v and a using time
			if (Math.abs(a_temp) > epsilon) {
				// Falls back to speed from distance over time; 10 m in 1000 ms gives 36 km/h. If
				// that still exceeds epsilon, only validity is set and the previous velocity
				// stays.
				if (interval > 0) {
					v = 3600.0f*dist/interval;
					a_temp = 1000.0f*(v - v_old) / interval;
					//If acceleration is still too big we just set up Validity Flag.
					if (Math.abs(a_temp) > epsilon) {
					 	Protocol.setValidity((byte)1);
					} else {
						Protocol.setVelocity(v);
						Protocol.setAcceleration(a_temp);
						Protocol.setValidity((byte)0);
					}
				}				
			} else {
				Protocol.setValidity((byte)0);
				Protocol.setVelocity(v);
				Protocol.setAcceleration(a_temp);								
			}
			
		 	// Cross-checks the measured distance against v over the interval: v=36 over 1000 ms
		 	// gives 10 m, so a measured 30 m (off by more than 14) is replaced by 10.
		 	if (Protocol.getValidity() != 1) {
		 		float v_dist = interval*v/3600.0f;
		 		if (Math.abs(dist - v_dist) > 14.) {
		 			dist = v_dist;
		 			dist = Math.round(dist);
		 		}
		 	}								
			
			
			// Below V0 the fix counts as standing still, and velocity and step distance are
			// zeroed; totals grow only for valid steps while Protocol is started.
			if (Protocol.getVelocity() >= ApplConfig.getV0()) {
				//Updating distance
				Protocol.setCoordinate(dist);
				if(Protocol.isStarted() && Protocol.getValidity()== 0) {
					Protocol.incrementDistance(dist);
					Protocol.incrementTotalDistance(dist);	
					Protocol.updateMaxSpeed();
				}
				Protocol.setUpdated(true);
			} else {
				Protocol.setUpdated(false);				
				Protocol.setCoordinate(0);
				Protocol.setVelocity(0.0f);
			}

			if (soundEventHandler != null)
				soundEventHandler.onPositionEvent(Protocol.getAveragedSpeed(), Protocol.getAveragedAcceleration(), (byte) 2);

			// Subscribers are notified only after Protocol holds this fix's values.
			mDataProviderListener.dataUpdated(this, null);
			
			// Trip time accumulates every interval, but distance and max speed only accumulate on
			// valid moving steps.
			if (logStarted) {
				stats.setTime(stats.getTime() + Protocol.getTime());
				if (Protocol.isUpdated() && Protocol.getValidity() == 0) {
					stats.setDistance(stats.getDistance() + Protocol.getCoordinate());
					if (stats.getMaxSpeed() < Protocol.getVelocity())
						stats.setMaxSpeed(Protocol.getVelocity());
				}
			}
		}
		// Remembered for every fix, including those skipped above, so the next interval starts
		// here.
		locationOld = location;
		if (SettingsManager.DEBUG) System.out.println(Thread.currentThread().getName() + " : location=" + Protocol.getPosition());
	}

	
	public void close() {
		// Posted rather than done directly, so the unsubscribe and quit run on the GPS thread;
		// before run() has created the Handler, this does nothing.
		if(mHandler != null) mHandler.obtainMessage(CLOSE_LISTENER).sendToTarget();		
	}

	public void onLocationChanged(Location location) {
		Message msg = this.mHandler.obtainMessage(LOCATION_UPDATED, location);
		msg.sendToTarget();
	}

	public void onProviderDisabled(String provider) {
		LoggableEventListener.INSTANCE.addEvent(8);
	}

	public void onProviderEnabled(String provider) {
		LoggableEventListener.INSTANCE.addEvent(10);
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public boolean isFixed() {
		return locationOld != null;
	}
	
	public boolean isActive() {
		return active;
	}
	
	//Handler message fields
	private static final int LOCATION_UPDATED = 1;
	private static final int CLOSE_LISTENER = 2;
	private Handler mHandler;

	@Override
	public void start() {
		// Each call starts a new thread with its own Looper.
		new Thread(this).start();
	}

	@Override
	public void stop() {
		this.close();
	}

	@Override
	public void reset() {
		
	}

	@Override
	public TripStats getTotalStats() {
		return null;
	}
}
