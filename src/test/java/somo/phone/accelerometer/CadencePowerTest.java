/*
 * Tests that the cadence computed from a sinusoidal z acceleration comes within 2 rpm of the 90
 * rpm fed in, and that the power calculation matches speed times mass times grade pull plus
 * deceleration.
 */
package somo.phone.accelerometer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import somo.common.ApplConfig;
import somo.common.Protocol;

public class CadencePowerTest {

	@Test
	public void cadenceFollowsTheAccelerationSwing() {
		ApplConfig.setAccelerometerSource((byte) 1);
		CadenceCalculator.setAccelerometerRange(1.5f);
		AccelerometerReader reader = new AccelerometerReader();
		// 90 rpm: one swing of ±3 m/s² on z every 667 ms, sampled at 50 Hz
		for (long t = 1000; t < 11000; t += 20) {
			// One period is 60000/90 ≈ 666.7 ms, so the 500 samples across 10 s cover about 15
			// swings.
			float z = 9.81f + 3f * (float) Math.sin(2 * Math.PI * t / (60000.0 / 90));
			reader.dataReceived(0f, 0f, z, t);
		}
		assertEquals(90, CadenceCalculator.getCadence(), 2);
		assertEquals(90, Protocol.CadenceStats.getCurrentCadence(), 2);
	}

	@Test
	public void powerFromMassSpeedGradeAndResistance() {
		PowerCalculator.setMc(70);
		PowerCalculator.setMv(10);
		PowerCalculator.setIncludeGradeInPower(true);
		float v = 36f / 3.6f;
		// 36 km/h is 10 m/s, the 80 is the 70 and 10 set above, and the 5 of grade enters as
		// sin(atan(0.05)).
		float expected = 80 * (9.81f * (float) Math.sin(Math.atan(0.05)) + DecelerationCurve.deceleration(v)) * v;
		assertEquals(expected, PowerCalculator.power(36f, 0f, 5f), 0.5f);
		assertEquals(0f, PowerCalculator.power(36f, -5f, 0f), 0);
	}
}
