/*
 * Checks that the app's event sounds play from its sound pool only when they should. pedal()
 * swings the accelerometer's z axis at a given rate to make a cadence, and heartRate() pushes a
 * parsed heart-rate packet straight into the data provider manager. played() looks up playbacks of
 * a file in the current sound folder through the pool's shadow. One test checks that cadence zone
 * sounds play only after Start and not with sounds off. The other checks the heart-rate repeat
 * time and that a sport change swaps the sound folder. close() shuts the host after each test.
 */
package somo.android.sound;

import static ac.core.AppHost.idle;
import static ac.core.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import ac.core.AppHost;
import ac.core.DataScreen;
import ac.core.LifecycleManager;
import somo.common.ApplConfig;
import vc.core.R;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {

	@After
	public void close() {
		AppHost.close();
	}

	/** Pedals at the rate for the time, with the phone's accelerometer swinging on z. */
	static void pedal(int rpm, long ms) throws InterruptedException {
		long start = System.currentTimeMillis();
		while (System.currentTimeMillis() - start < ms) {
			long t = System.currentTimeMillis();
			// The period is 60000 / rpm ms, so 90 rpm gives 667 ms. An amplitude of 3 rides on
			// 9.81 and is sampled every 20 ms.
			AppHost.acceleration(0f, 0f, 9.81f + 3f * (float) Math.sin(2 * Math.PI * t / (60000.0 / rpm)));
			Thread.sleep(20);
		}
	}

	/** Pedals at the rate until the sound has played, at most 30 s. */
	static void pedalUntil(int rpm, String sound) throws InterruptedException {
		// Pedals in 1 s rounds and checks after each round, failing once 30 s pass without the
		// sound.
		long end = System.currentTimeMillis() + 30000;
		while (!played(sound)) {
			assertTrue(sound + " not played", System.currentTimeMillis() < end);
			pedal(rpm, 1000);
			idle(10);
		}
	}

	/** The sound pool the app plays on, as the host sees it. */
	static ShadowSoundPool pool() {
		// The pool is reached through the sound handler's private adapter field and that adapter's
		// pool field.
		Object adapter = ReflectionHelpers.getField(LifecycleManager.INSTANCE.getSoundEventHandler(), "adapter");
		return org.robolectric.Shadows.shadowOf((android.media.SoundPool) ReflectionHelpers.getField(adapter, "pool"));
	}

	static boolean played(String name) {
		return !pool().getPathPlaybacks(sound(name)).isEmpty();
	}

	static String sound(String name) {
		// The path lies under the current sport's sound folder, so it changes when the sport
		// changes.
		return new File(LifecycleManager.INSTANCE.getFileManager().getSoundFolder(), name + ".wav").getPath();
	}

	@Test
	public void cadenceLeavingItsZonePlaysItsSoundOnlyWhileRidingWithSoundsOn() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("SPORT", 0).commit();
		AppHost.phoneSensors();
		DataScreen screen = AppHost.ready();
		assertTrue("the sport's sounds are copied", new File(sound("cadence3")).isFile());

		// 90 rpm falls in cadence3's zone, but the ride has not been started yet.
		pedal(90, 1500);
		assertFalse("nothing plays before the start", played("cadence3"));

		screen.findViewById(R.id.button_start_stop).performClick();
		idle(100);
		pedalUntil(90, "cadence3");
		pedalUntil(50, "cadence1");

		// Playbacks are cleared so only what plays with sounds off counts, and sounds are turned
		// back on at the end.
		pool().clearPlayed();
		ApplConfig.setSoundsOn(false);
		pedal(120, 2500);
		assertFalse(played("cadence4"));
		ApplConfig.setSoundsOn(true);
	}

	static void heartRate(int bpm) {
		somo.common.data.DataProviderManager mgr = LifecycleManager.INSTANCE.getDataProviderManager();
		somo.android.sensor.hrm.ZephyrHrmReading hr = new somo.android.sensor.hrm.ZephyrHrmReading();
		byte[] packet = new byte[60];
		// A 60-byte packet with only byte 12 set, to the rate, is parsed and delivered as provider
		// 4's update.
		packet[12] = (byte) bpm;
		hr.parseData(packet);
		mgr.dataUpdated(mgr.getProvider(4), hr);
	}

	@Test
	public void heartRateZonesRepeatAfterTheRepeatTimeAndASportChangeReloadsTheSounds() throws Exception {
		DataScreen screen = AppHost.ready();
		screen.findViewById(R.id.button_start_stop).performClick();
		idle(100);
		// With repeat time 1, sending 141 after 0.3 s does not replay hr2, while 142 after a
		// further second does.
		ApplConfig.setRepeatHeartRate(1);
		heartRate(140);
		until(() -> played("hr2"));
		heartRate(141);
		Thread.sleep(300);
		assertEquals("no repeat within the repeat time", 1, pool().getPathPlaybacks(sound("hr2")).size());
		Thread.sleep(1000);
		heartRate(142);
		until(() -> pool().getPathPlaybacks(sound("hr2")).size() == 2);
		heartRate(175);
		until(() -> played("hr4"));

		screen.findViewById(R.id.button_reset).performClick();
		idle(100);
		// Reset comes first, then the sport menu. Item 1 is picked, after which sound paths point
		// into /sounds/trc/.
		org.robolectric.Shadows.shadowOf(screen).clickMenuItem(R.id.menu_sport);
		idle(100);
		org.robolectric.Shadows.shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).clickOnItem(1);
		idle(500);
		assertTrue(sound("hr2"), sound("hr2").contains("/sounds/trc/"));
		screen.findViewById(R.id.button_start_stop).performClick();
		idle(100);
		heartRate(140);
		until(() -> played("hr2"));
	}
}
