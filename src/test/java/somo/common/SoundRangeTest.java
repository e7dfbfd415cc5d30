/*
 * Checks how the sound ranges parse a text of space-separated bounds into zones and find the zone
 * of a value. It also checks that text which is not a list of non-negative numbers is refused.
 */
package somo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import somo.common.sound.CadenceSoundRange;
import somo.common.sound.CoastingSoundRange;

public class SoundRangeTest {

	@Test
	public void zonesCountFromOneForCadenceAndFromZeroForCoasting() {
		CadenceSoundRange cadence = new CadenceSoundRange("60 80 100");
		assertEquals(4, cadence.getSize());
		// Three bounds give four zones. 50 lies below 60, so it is zone 1. 60 itself is zone 2,
		// because a bound belongs to the zone above it.
		assertEquals(1, cadence.getIndex(50));
		assertEquals(2, cadence.getIndex(60));
		assertEquals(4, cadence.getIndex(120));
		// A NaN value matches no zone and gives -1.
		assertEquals(-1, cadence.getIndex(Float.NaN));
		// Coasting bounds are sorted, so "25 15 35" is read as 15, 25, 35. Zones count from 0, so
		// 10 is zone 0 and 30 is zone 2.
		CoastingSoundRange coasting = new CoastingSoundRange("25 15 35");
		assertEquals(0, coasting.getIndex(10));
		assertEquals(2, coasting.getIndex(30));
		assertEquals("15.0 25.0 35.0", coasting.toInternalUnitString());
	}

	@Test
	public void badTextIsRefused() {
		// An empty text, blank text, a non-number and a negative bound must each throw
		// IllegalArgumentException.
		for (String bad : new String[] {"", "  ", "60 fast 100", "-5 10"}) {
			try {
				new CadenceSoundRange(bad);
				fail("accepted: " + bad);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
