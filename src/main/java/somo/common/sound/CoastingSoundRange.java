package somo.common.sound;

import somo.common.ApplConfig;

/**
 * Coasting speed zones in km/h; the zone index counts from 0, as the sound factory adds 1 for the
 * names speed1, speed2 ….
 */
public class CoastingSoundRange extends SoundRange {

	public CoastingSoundRange(String zones) {
		super(zones);
	}

	public int getIndex(float value) {
		return zoneOf(value);
	}

	public String toUserUnitString() {
		return format(ApplConfig.kmToUserUnit(1f));
	}

	public String toInternalUnitString() {
		return format(1f);
	}
}
