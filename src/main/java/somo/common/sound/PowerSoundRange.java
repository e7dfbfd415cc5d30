package somo.common.sound;

/**
 * Power zones in W; the zone index counts from 1, as the sounds power1, power2 … are numbered.
 */
public class PowerSoundRange extends SoundRange {

	public PowerSoundRange(String zones) {
		super(zones);
	}

	public int getIndex(float value) {
		int zone = zoneOf(value);
		return zone < 0 ? -1 : zone + 1;
	}
}
