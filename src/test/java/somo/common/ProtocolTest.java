/*
 * Exercises the static ride state in Protocol: averaged speed, cadence and heart-rate statistics,
 * and the ride timer. Each test starts from Protocol.reset() with a three-sample speed interval.
 * Statistics and time only count between setStarted(true) and a pause or stop.
 */
package somo.common;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class ProtocolTest {

	@Before
	public void reset() {
		Protocol.reset();
		Protocol.setAverageSpeedInterval(3);
	}

	@Test
	public void speedIsAveragedOverTheInterval() {
		for (float v : new float[] {10, 20, 30, 40}) {
			Protocol.setVelocity(v);
		}
		// Only the last three of the four speeds count: (20 + 30 + 40) / 3 = 30.
		assertEquals(30f, Protocol.getAveragedSpeed(), 0.001f);
	}

	@Test
	public void statsCountOnlyWhileRiding() {
		Protocol.CadenceStats.setCurrentCadence(200);
		Protocol.setStarted(true);
		Protocol.CadenceStats.setCurrentCadence(80);
		Protocol.CadenceStats.setCurrentCadence(100);
		Protocol.getHrmStats().update(120);
		Protocol.getHrmStats().update(140);
		Protocol.setPaused(true);
		Protocol.CadenceStats.setCurrentCadence(50);
		// 200 is set before start and 50 while paused, so neither counts. The average is (80 +
		// 100) / 2 = 90 and the maximum is 100.
		assertEquals(90, Protocol.CadenceStats.getAverage());
		assertEquals(100, Protocol.CadenceStats.getMax());
		assertEquals(130, Protocol.getHrmStats().getAvgHr());
		assertEquals(140, Protocol.getHrmStats().getMaxHr());
	}

	@Test
	public void rideTimerHoldsWhilePausedOrStopped() throws InterruptedException {
		Protocol.setStarted(true);
		Thread.sleep(60);
		Protocol.setPaused(true);
		long held = Protocol.getExactTimer();
		Thread.sleep(60);
		// While paused the exact timer must not move, even though 60 ms of wall time pass.
		assertEquals(held, Protocol.getExactTimer());
		Protocol.setPaused(false);
		Thread.sleep(30);
		Protocol.setStarted(false);
		// After the stop, the current timer equals the last recorded timer, and it includes at
		// least the 30 ms ridden after the pause.
		assertEquals(Protocol.getExactTimerLast(), Protocol.getExactTimer());
		assertEquals(true, Protocol.getExactTimer() >= held + 30);
	}
}
