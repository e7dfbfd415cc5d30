package somo.android.sound;

import ac.core.SettingsManager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import somo.android.file.FileManager;
import somo.common.ApplConfig;
import somo.common.Protocol;

/**
 * Owns a looper thread. Every play and stop is posted to mHandler, so pool calls run on that
 * thread in posting order.
 */
public class SoundEventHandler implements Runnable {
	
	private static final String TAG = "SoundEventHandler";
	private static final int EVENT_CLOSE_LISTENER = 2;
	private static final int EVENT_SOUND = 1;
	private static final int EVENT_STOP_AIR = 3;
	private int lastSound;
	private int lastCoastingSound;


	/**
	 * The instance of the private handler. 
	 */
	private volatile Handler mHandler;
	
	private int currentCadenceIndex = -1;
	private int currentAccelerationIndex = -1;
	private int currentCoastingIndex = -1;
	private int currentHeartRateIndex = -1;
	private int currentPowerIndex = -1;
	
	private long lastSpeedSoundTimestamp = java.lang.System.currentTimeMillis();
	private long lastCadenceSoundTimestamp = java.lang.System.currentTimeMillis();
	private long lastHeartRateSoundTimestamp = java.lang.System.currentTimeMillis();
	private long lastPowerSoundTimestamp = java.lang.System.currentTimeMillis();
	
	private SoundFactory factory;
	private SoundPoolAdapter adapter;
	/**
	 * -1 represents the no-sound value (not equal to 0 that represents a failed play) 
	 */
	private volatile int fallingSound = -1;
	
	public SoundEventHandler(Context context, FileManager fileManager) 
	{
		factory = new SoundFactory(fileManager);
		
		adapter = new SoundPoolAdapter(context, factory);
		
		// Initialize and run the thread; the constructor returns once mHandler exists
		new Thread(this).start();
		synchronized (this) {
			while (mHandler == null) {
				try {
					wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
	}
	
	
	/**
	 * Processes the event of a new measurement of cadence/stride.
	 * <p/>
	 * Does nothing if sounds are deactivated, if cadence sounds are deactivated or if the run is not in progress.
	 * 
	 * @see ApplConfig#isSoundsOn()
	 * @see ApplConfig#isSoundsCadenceOn()
	 * @see Protocol#isStarted()
	 * 
	 * @param cadence the cadence or stride value
	 */
	public void onCadenceEvent(float cadence) {
		if (ApplConfig.isSoundsOn() && ApplConfig.isSoundsCadenceOn() && Protocol.isStarted()) {
			// The current index starts at -1, so the first event plays unless getIndex returns -1.
			int index = ApplConfig.getCadenceCondition().getIndex(cadence);
			// && binds tighter than ||. A sound plays when the index changes, or when repeat is
			// above 0 and that many seconds have passed. With repeat 10, it replays 10000 ms after
			// the last play. Repeat 0 never replays.
			if (index != currentCadenceIndex || java.lang.System.currentTimeMillis() - ApplConfig.getRepeatCadence() * 1000 > lastCadenceSoundTimestamp &&
					ApplConfig.getRepeatCadence() > 0) {
				lastCadenceSoundTimestamp = java.lang.System.currentTimeMillis();
				// arg1 carries the type and arg2 the index; handleMessage casts both back to byte.
				Message msg = mHandler.obtainMessage(EVENT_SOUND, Sound.TYPE_CADENCE, index);
				mHandler.sendMessage(msg);
				currentCadenceIndex = index;
			}
		}
	}

	/**
	 * Process heart rate event
	 * <p/>
	 * Does nothing if sounds or heart rate sounds are deactivated, 
	 * if the run is not in progress.
	 * 
	 * @see ApplConfig#isSoundsOn()
	 * @see ApplConfig#isSoundsHeartRateOn()
	 * @see Protocol#isStarted()
	 *
	 * @param heartRate the current heart rate
	 */
	public void onHeartRateEvent(int heartRate) {
		if (ApplConfig.isSoundsOn() && ApplConfig.isSoundsHeartRateOn() && Protocol.isStarted()) {
			int index = ApplConfig.getHeartRateSoundRange().getIndex(heartRate);
			if (index != currentHeartRateIndex ||  java.lang.System.currentTimeMillis() - ApplConfig.getRepeatHeartRate() * 1000 > lastHeartRateSoundTimestamp && 
					ApplConfig.getRepeatHeartRate() > 0) {
				lastHeartRateSoundTimestamp = java.lang.System.currentTimeMillis();
				Message msg = mHandler.obtainMessage(EVENT_SOUND, Sound.TYPE_HEART_RATE, index);
				mHandler.sendMessage(msg);
				currentHeartRateIndex = index;
			}
		}
		
	}
	
	/**
	 * Processes the event of a new power measurement.
	 * <p/>
	 * Does nothing if sounds or power sounds are deactivated, 
	 * if the run is not in progress.
	 * 
	 * @see ApplConfig#isSoundsOn()
	 * @see ApplConfig#isSoundsPowerOn()
	 * @see Protocol#isStarted()
	 * 
	 * @param power the power value
	 */
	
	public void onPowerEvent(float power) {
		if (ApplConfig.isSoundsOn() && ApplConfig.isSoundsPowerOn() && Protocol.isStarted()) {
			int index = ApplConfig.getPowerSoundRange().getIndex(power);
			if (index != currentPowerIndex || java.lang.System.currentTimeMillis() - ApplConfig.getRepeatPower() * 1000 > lastPowerSoundTimestamp && 
					ApplConfig.getRepeatPower() > 0) {
				lastPowerSoundTimestamp = java.lang.System.currentTimeMillis();
				Message msg = mHandler.obtainMessage(EVENT_SOUND, Sound.TYPE_POWER, index);
				mHandler.sendMessage(msg);
				currentPowerIndex = index;
			}
		}		
	
	}
	
	/**
	 * Processes speed events. A coasting sound is played only if the given speed source
	 * is the configured one and the speed is at least V0.
	 * <p/>
	 * Does nothing if sounds or speed sounds are deactivated, 
	 * if the run is not in progress.
	 * 
	 * @see Protocol
	 * @see ApplConfig#isSoundsOn()
	 * @see ApplConfig#isSoundsSpeedOn()
	 * 
	 * @param speed the speed
	 * @param acceleration the acceleration (not used)
	 * @param speedSource the source of the speed value
	 */
	public void onPositionEvent(float speed, float acceleration, byte speedSource) {
		if (ApplConfig.isSoundsOn() && ApplConfig.isSoundsSpeedOn() && Protocol.isStarted()) 
		{
			// Events from any other speed source are ignored entirely.
			if (ApplConfig.getSpeedSource() == speedSource) {			
				int index = ApplConfig.getCoastingData().getIndex(speed);
				// Below V0 nothing plays and currentCoastingIndex stays the same. The next event
				// at or above V0 compares against the last played index.
				if (speed>=ApplConfig.getV0())
					if (index != currentCoastingIndex || java.lang.System.currentTimeMillis() - ApplConfig.getRepeatSpeed()* 1000 > lastSpeedSoundTimestamp &&
							ApplConfig.getRepeatSpeed() > 0) {
					lastSpeedSoundTimestamp = java.lang.System.currentTimeMillis();
					Message msg = mHandler.obtainMessage(EVENT_SOUND, Sound.TYPE_COASTING, index);
					mHandler.sendMessage(msg);
					currentCoastingIndex = index;
					}
			}
			
			
		}
	}
	
	
	public void onFreeFallEvent(boolean started) {
		// Gated by the cadence switch, as are the free-fall sounds that SoundPoolAdapter loads.
		if (ApplConfig.isSoundsOn() && ApplConfig.isSoundsCadenceOn() && Protocol.isStarted()) {
			int index = started ? Sound.INDEX_AIR : Sound.INDEX_LANDING;
			// stop falling sound when landing 
			if (!started && fallingSound != -1) {
				if (SettingsManager.DEBUG) {
					Log.d(TAG, "onFreeFallEvent(): stopping falling sound");
				}
				Message msg = mHandler.obtainMessage(EVENT_STOP_AIR, fallingSound, 0);
				mHandler.sendMessage(msg);
			}
			Message msg = mHandler.obtainMessage(EVENT_SOUND, Sound.TYPE_FREE_FALL, index);
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * At most one stream is tracked: the last coasting stream.
	 */
	private void stopConcurrentSounds(Sound sound) {
		// For now we stop at most one coasting sound.
		if (sound.type == Sound.TYPE_ACCELERATION || sound.type == Sound.TYPE_COASTING){
			adapter.stop(lastCoastingSound);
		}
	}
	
	@Override
	public void run() {
		Looper.prepare();

        mHandler = new Handler() {
        	
            @Override
			public void handleMessage(Message msg) {
            	try {
                switch (msg.what) {

                    case EVENT_CLOSE_LISTENER:
                		// Ends Looper.loop() and the thread. Later messages to mHandler are not
                		// handled.
                		Looper.myLooper().quit();
                		break;
                		
                    case EVENT_SOUND: 
                		// A pathless Sound is enough, because the adapter's map matches on type
                		// and index only.
                		Sound sound = factory.createMockSound((byte) msg.arg1, (byte) msg.arg2);
                		lastSound = adapter.play(sound);
                		// The stream ID is stored even when it is 0 from a failed play.
                		if (msg.arg1 == Sound.TYPE_COASTING)
                			lastCoastingSound = lastSound;
                		else if (msg.arg1 == Sound.TYPE_FREE_FALL && msg.arg2 == Sound.INDEX_AIR) 
                			fallingSound = lastSound;
                		if (SettingsManager.DEBUG) {
                			Log.d(TAG, "EVENT_SOUND : " + msg);
                		}
                		break;
                		
                    case EVENT_STOP_AIR:
             		   	adapter.stop(fallingSound);
             		   	break;
             		   	
            		}
            	}
            	catch(Throwable ex) {
            		if (SettingsManager.DEBUG) {
            			Log.e(TAG, "handleMessage(" + msg + "): " , ex );
            		}
            	}
            }
            
        };
        synchronized (this) {
        	notifyAll();
        }

        Looper.loop();
	}


	public void close() {
		mHandler.obtainMessage(EVENT_CLOSE_LISTENER).sendToTarget();
		if (SettingsManager.DEBUG) {
			Log.i(TAG, "close");
		}
	}
	
}
