package somo.common.sound;

/**
 * Cadence zones in rpm; the zone index counts from 1, as the sounds cadence1, cadence2 … are numbered.
 */
public class CadenceSoundRange extends SoundRange {

	public CadenceSoundRange(String zones) {
		super(zones);
	}

	public int getIndex(float value) {
		int zone = zoneOf(value);
		return zone < 0 ? -1 : zone + 1;
	}
}
