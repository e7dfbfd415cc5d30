/*
 * Checks the static unit settings in ApplConfig. It covers conversion between kilometres or
 * kilograms and the user's units, text formatting of distance, time and fractions, and that a
 * sample licence key is refused. The unit settings are shared static state, so each test relies on
 * the @After method to put metric units back.
 */
package somo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;

public class ApplConfigTest {

	/**
	 * Runs after every test so that a switch to units 1 or to non-kg weight cannot leak into the
	 * next test in the same JVM.
	 */
	@After
	public void metric() {
		ApplConfig.setMeasuringUnit((byte) 0);
		ApplConfig.setWeightUnitsKg(true);
	}

	@Test
	public void unitsConvertBothWays() {
		assertEquals(30f, ApplConfig.kmToUserUnit(30f), 0);
		ApplConfig.setMeasuringUnit((byte) 1);
		// With measuring unit 1, 30 km gives about 18.64, the value in miles. Converting back must
		// return 30 within 0.001.
		assertEquals(18.64f, ApplConfig.kmToUserUnit(30f), 0.01f);
		assertEquals(30f, ApplConfig.userUnitToKm(ApplConfig.kmToUserUnit(30f)), 0.001f);
		ApplConfig.setWeightUnitsKg(false);
		// With kg switched off, 75 kg gives about 165.35, the value in pounds.
		assertEquals(165.35f, ApplConfig.kgToUserWeight(75f), 0.01f);
		assertEquals(75f, ApplConfig.userWeightToKg(ApplConfig.kgToUserWeight(75f)), 0.001f);
	}

	@Test
	public void formatsPickTheirUnits() {
		assertEquals("950 m", ApplConfig.formatDistance(950f, true).toString());
		assertEquals("1.25 km", ApplConfig.formatDistance(1250f, true).toString());
		assertEquals("0.95 km", ApplConfig.formatDistance(950f, false).toString());
		ApplConfig.setMeasuringUnit((byte) 1);
		assertEquals(2, ApplConfig.formatDistance(1000f, true).getModifier());
		assertEquals(4, ApplConfig.formatDistance(2000f, true).getModifier());
		// 3661000 ms is 1 h, 1 min and 1 s, written as hours followed by two-digit minutes and
		// seconds.
		assertEquals("1:01:01", ApplConfig.formatTime(3661000L));
		// 12.37 with one digit gives "4", so the fraction part is rounded rather than cut off.
		assertEquals("4", ApplConfig.getFractionPart(12.37f, 1));
		assertEquals(1.5f, Float.parseFloat(ApplConfig.formatFloat(1.5f, 3, false)), 0);
	}

	@Test
	public void noLicenceKeyIsAccepted() {
		assertFalse(ApplConfig.checkLicenseKey("00:11:22:33:44:55", "12345678"));
		assertFalse(ApplConfig.checkLicense());
	}
}
