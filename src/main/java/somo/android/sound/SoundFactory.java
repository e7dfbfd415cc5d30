/*
 * Maps a sound type and condition index onto an audio file found through the FileManager, and
 * lists the file base names that the current ranges need. Each name joins a base word with a
 * number. Sports 3 and 4 use stride and pace words in place of cadence and speed. SoundPoolAdapter
 * preloads the Sounds built here, and SoundEventHandler later plays them by type and index.
 */
package somo.android.sound;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import somo.android.file.FileManager;
import somo.common.ApplConfig;

public class SoundFactory {
	
	private FileManager fileManager;
	
	public SoundFactory(FileManager fileManager) {
		this.fileManager = fileManager;
	}

	public static final String SOUND_CADENCE = "cadence";
	public static final String SOUND_STRIDE = "stride";
	public static final String SOUND_COASTING = "speed";
	public static final String SOUND_PACE = "pace";
	public static final String SOUND_HEART_RATE = "hr";
	public static final String SOUND_POWER = "power";	
	public static final String SOUND_ACCELERATE = "accelerate";	
	public static final String SOUND_DECELERATE = "decelerate";	
	public static final String SOUND_AIR = "air";	
	public static final String SOUND_LANDING = "landing";
	
	public static final HashSet<String> SUPPORTED_SOUND_TYPES = new HashSet<String>(Arrays.asList("mp3", "ogg", "amr", "wav"));
	 
	
	
	/**
	 * Builds a Sound whose path is set only when findSound yields a file. An unmatched type or
	 * index, or no file found, leaves the path null.
	 */
	public Sound createSound(byte type, byte condition) {
		Sound sound = new Sound(type, condition);
		
		File f = null;
		
		switch (type) {
		// The cadence index goes into the name as is: condition 2 looks up cadence2, or stride2
		// for sports 3 and 4.
		case Sound.TYPE_CADENCE :
			// sports 3 and 4 use stride sounds
			f = fileManager.findSound((ApplConfig.getSport() != 3 && ApplConfig.getSport() != 4 ? SOUND_CADENCE : SOUND_STRIDE) + condition);
			break;
		case Sound.TYPE_ACCELERATION:
			if (condition == Sound.INDEX_ACCELERATION)
				f = fileManager.findSound(SOUND_ACCELERATE);
			else if (condition == Sound.INDEX_DECELERATION) 
				f = fileManager.findSound(SOUND_DECELERATE);
			break;
		// Coasting files are numbered from one, so condition 0 looks up speed1, or pace1 for
		// sports 3 and 4.
		case Sound.TYPE_COASTING:
			// sports 3 and 4 use pace sounds
			f = fileManager.findSound((ApplConfig.getSport() != 3 && ApplConfig.getSport() != 4 ? SOUND_COASTING : SOUND_PACE)  + (condition + 1));
			break;
		case Sound.TYPE_HEART_RATE:
			f = fileManager.findSound(SOUND_HEART_RATE + condition);
			break;
		case Sound.TYPE_POWER:
			f = fileManager.findSound(SOUND_POWER + condition);
			break;
		case Sound.TYPE_FREE_FALL:
			if (condition == Sound.INDEX_AIR) {
				f = fileManager.findSound(SOUND_AIR);
			} else if (condition == Sound.INDEX_LANDING) {
				f = fileManager.findSound(SOUND_LANDING);
			}
		}
		

		if (f != null) {
			sound.setPath(f.getAbsolutePath());
		}
		
		return sound;
	}
	
	/**
	 * Builds a Sound with no path. Sound equality and hash use only type and index, so this Sound
	 * still finds the pool entry loaded under the matching createSound key.
	 */
	public Sound createMockSound(byte type, byte condition) {
		return new Sound(type, condition);
	}
	
	/**
	 * Names come in a fixed order: air and landing for sports 1 and 2, otherwise cadence or stride
	 * names. Then come speed or pace, heart rate and power names, each numbered from one up to the
	 * size of its configured range.
	 */
	public static List<String> getSoundNames(byte activityType) {
		List<String> list = new ArrayList<String>();
		
		// sports 1 and 2 use free fall sounds instead of cadence sounds
		if (activityType == 1 || activityType == 2) {
			list.add(SOUND_AIR);
			list.add(SOUND_LANDING);
		} else {
			for (byte c = 1; c <= (ApplConfig.getCadenceCondition()).getSize(); c++) {
				if (activityType != 3 && activityType != 4)
					list.add(SOUND_CADENCE + c);
				else
					list.add(SOUND_STRIDE + c);
			}
		}
		for (byte c = 0; c < (ApplConfig.getCoastingData()).getSize(); c++) {
			if (activityType != 3 && activityType != 4)
				list.add(SOUND_COASTING + (c+1));
			else
				list.add(SOUND_PACE + (c+1));
		}
		for (byte c = 0; c < (ApplConfig.getHeartRateSoundRange()).getSize(); c++) {
			list.add(SOUND_HEART_RATE + (c+1));
		}		
		for (byte c = 0; c < (ApplConfig.getPowerSoundRange()).getSize(); c++) {
			list.add(SOUND_POWER + (c+1));
		}		
		return list;
	}
	
}
