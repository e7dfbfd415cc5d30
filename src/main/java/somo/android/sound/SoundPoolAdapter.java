/*
 * Preloads the sound files chosen by the current settings into a SoundPool, then plays or stops
 * them on request. The constructor asks SoundFactory for each Sound that the enabled categories
 * need. It stores the pool's load ID under that Sound, so play can look it up with any Sound of
 * equal type and index. SoundEventHandler calls play and stop from its looper thread. Close
 * releases the pool and drops the reference to it.
 */
package somo.android.sound;

import ac.core.SettingsManager;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import somo.common.ApplConfig;

public class SoundPoolAdapter {
	
	private static final String TAG = "SoundPoolAdapter";
	
	/**
	 * Holds a load ID for each Sound. A Sound that was never loaded has no entry; play then fails
	 * inside its try block and returns 0.
	 */
	private final HashMap<Sound, Integer> map = new HashMap<Sound, Integer>();

	private final Context context;
	
	private final SoundFactory factory;
	DateFormat df = new SimpleDateFormat("HH:mm:ss.SSS");	
	
	private SoundPool pool;

	SoundPoolAdapter(Context context, SoundFactory factory) {
		this.factory = factory;
		this.context = context;
		
		// At most four streams play at once, on the music stream; the last argument is the
		// sample-rate conversion quality.
		pool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);		
		
		if (ApplConfig.isSoundsOn()) {
			
			if (ApplConfig.isSoundsCadenceOn()) {
				
				// sports 1 and 2 use free fall sounds instead of cadence sounds
				if (ApplConfig.getSport() == 1 || ApplConfig.getSport() == 2) {
					Sound acceleration = factory.createSound(Sound.TYPE_FREE_FALL, Sound.INDEX_AIR);
					// If load throws, the error is only logged. The remaining sounds still load,
					// and this Sound gets no map entry.
					try 
					{
						map.put(acceleration, pool.load(acceleration.getPath(), 1));
						if (SettingsManager.DEBUG) {
							Log.i(TAG, "loaded: " + acceleration.getPath());
						}
					} catch (Exception e) {
						if (SettingsManager.DEBUG) {
							Log.e(TAG, "missing: " + acceleration.getPath());
						}
					}	
					Sound deceleration = factory.createSound(Sound.TYPE_FREE_FALL, Sound.INDEX_LANDING);
					try 
					{
						map.put(deceleration, pool.load(deceleration.getPath(), 1));
						if (SettingsManager.DEBUG) {
							Log.i(TAG, "loaded: " + deceleration.getPath());
						}
					} catch (Exception e) {
						if (SettingsManager.DEBUG) {
							Log.e(TAG, "missing: " + deceleration.getPath());
						}
					}	
				} else {
				
					// Cadence conditions run from 1 to the range size, matching the index that
					// createSound puts directly into the file name.
					for (byte c = 1; c <= (ApplConfig.getCadenceCondition()).getSize(); c++) {
						Sound sound = factory.createSound(Sound.TYPE_CADENCE, c);
						try 
						{
							map.put(sound, pool.load(sound.getPath(), 1));
							if (SettingsManager.DEBUG) {
								Log.i(TAG, "loaded: " + sound.getPath());
							}
						} catch (Exception e) {
							if (SettingsManager.DEBUG) {
								Log.e(TAG, "missing: " + sound.getPath());
							}
						}				
					}
				}
			}
			
			if (ApplConfig.isSoundsSpeedOn()) {
				// Coasting conditions start at 0, and createSound adds one for the file number, so
				// a size of 3 loads speed1 to speed3.
				for (byte c = 0; c < (ApplConfig.getCoastingData()).getSize(); c++) {
					Sound sound = factory.createSound(Sound.TYPE_COASTING, c);
					try 
					{
						map.put(sound, pool.load(sound.getPath(), 1));
						if (SettingsManager.DEBUG) {
							Log.i(TAG, "loaded: " + sound.getPath());
						}
					} catch (Exception e) {
						if (SettingsManager.DEBUG) {
							Log.e(TAG, "missing: " + sound.getPath());
						}
					}				
				}				
				if (SettingsManager.DEBUG) {
					Log.i(TAG, "pool: " + pool);
				}
			}				
	
			if (ApplConfig.isSoundsHeartRateOn()) {
				// The heart rate loop, like the power loop below it, runs from 0 through the range
				// size inclusive.
				for (byte c = 0; c <= (ApplConfig.getHeartRateSoundRange()).getSize(); c++) {
					Sound sound = factory.createSound(Sound.TYPE_HEART_RATE, c);
					try 
					{
						map.put(sound, pool.load(sound.getPath(), 1));
						if (SettingsManager.DEBUG) {
							Log.i(TAG, "loaded: " + sound.getPath());
						}
					} catch (Exception e) {
						if (SettingsManager.DEBUG) {
							Log.e(TAG, "missing: " + sound.getPath());
						}
					}				
				}				
				if (SettingsManager.DEBUG) {
					Log.i(TAG, "pool: " + pool);
				}
			}	
			
			if (ApplConfig.isSoundsPowerOn()) {
				for (byte c = 0; c <= (ApplConfig.getPowerSoundRange()).getSize(); c++) {
					Sound sound = factory.createSound(Sound.TYPE_POWER, c);
					try 
					{
						map.put(sound, pool.load(sound.getPath(), 1));
						if (SettingsManager.DEBUG) {
							Log.i(TAG, "loaded: " + sound.getPath());
						}
					} catch (Exception e) {
						if (SettingsManager.DEBUG) {
							Log.e(TAG, "missing: " + sound.getPath());
						}
					}				
				}				
				if (SettingsManager.DEBUG) {
					Log.i(TAG, "pool: " + pool);
				}
			}	
		}
	}
	
	/**
	 * Passes the current music-stream volume index as both the left and right volume, with
	 * priority 1, no loop and normal rate. It returns the stream ID from the pool, or 0 when the
	 * lookup or the call throws.
	 */
	public int play(Sound sound) {
		int soundID = 0;
		int volume = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
		try {
			if (SettingsManager.DEBUG) Log.i(TAG, df.format(System.currentTimeMillis()) + " play(" + sound + ")");
			soundID = pool.play(map.get(sound), volume, volume, 1, 0, 1.0f);
			if (SettingsManager.DEBUG) Log.i(TAG, df.format(System.currentTimeMillis()) + " play(" + sound + "): " + soundID);
		} catch (Throwable e) {
			if (SettingsManager.DEBUG) Log.e(TAG, df.format(System.currentTimeMillis()) + " play(" + sound + ") failed", e);
		}
		return soundID;
	}
	
	/**
	 * Takes the stream ID that play returned; SoundEventHandler passes its recorded coasting or
	 * falling stream. Exceptions are only logged, so a failed stop never reaches the caller.
	 */
	public void stop(int soundID) {
		try {
			if (SettingsManager.DEBUG) {
				Log.i(TAG, df.format(System.currentTimeMillis()) + " stopping(" + soundID + ") OK");						
			}
			pool.stop(soundID);
			if (SettingsManager.DEBUG) {
				Log.i(TAG, df.format(System.currentTimeMillis()) + " stoppped(" + soundID + ") OK");						
			}
		} catch (Exception e) {
			if (SettingsManager.DEBUG) {
				Log.e(TAG, df.format(System.currentTimeMillis()) + " stop(" + soundID + ") failed", e);						
			}
		}
	}
	/**
	 * Call this last. After it, the pool is null, so any later play or stop call throws inside its
	 * try block and only logs.
	 */
	public void close() {
		pool.release();
		pool = null;
		if (SettingsManager.DEBUG) {
			Log.i(TAG, "closed");			
		}
	}

}
