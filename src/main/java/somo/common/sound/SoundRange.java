package somo.common.sound;

import java.util.Locale;

/**
 * Zones for sound feedback, parsed from the settings text: boundaries separated by spaces, in any
 * order. n boundaries make n + 1 zones; a value lies in the zone of the boundaries at or below it.
 * Text that is empty, not a number or negative is refused with an IllegalArgumentException.
 */
abstract class SoundRange {

	protected final float[] bounds;

	SoundRange(String zones) {
		String text = zones == null ? "" : zones.trim();
		if (text.length() == 0) {
			throw new IllegalArgumentException("no zones");
		}
		String[] parts = text.split("\\s+");
		bounds = new float[parts.length];
		for (int i = 0; i < parts.length; i++) {
			bounds[i] = Float.parseFloat(parts[i]);
			if (Float.isNaN(bounds[i]) || bounds[i] < 0) {
				throw new IllegalArgumentException("bad zone: " + parts[i]);
			}
		}
		java.util.Arrays.sort(bounds);
	}

	public int getSize() {
		return bounds.length + 1;
	}

	/** The zone of a value from 0, or -1 for a value that is not a number or below 0. */
	protected int zoneOf(float value) {
		if (Float.isNaN(value) || value < 0) {
			return -1;
		}
		int zone = 0;
		while (zone < bounds.length && value >= bounds[zone]) {
			zone++;
		}
		return zone;
	}

	protected String format(float factor) {
		StringBuilder sb = new StringBuilder();
		for (float b : bounds) {
			sb.append(sb.length() == 0 ? "" : " ").append(String.format(Locale.US, "%.1f", b * factor));
		}
		return sb.toString();
	}
}
