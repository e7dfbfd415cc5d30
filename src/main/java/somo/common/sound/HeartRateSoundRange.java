package somo.common.sound;

/**
 * Heart-rate zones in bpm; the zone index counts from 1, as the sounds hr1, hr2 … are numbered.
 */
public class HeartRateSoundRange extends SoundRange {

	public HeartRateSoundRange(String zones) {
		super(zones);
	}

	public int getIndex(float value) {
		int zone = zoneOf(value);
		return zone < 0 ? -1 : zone + 1;
	}
}
