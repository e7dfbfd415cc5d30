/*
 * Drives the app on the phone's own sensors under Robolectric. fix() feeds GPS locations through
 * the shadow location manager and AppHost.acceleration feeds accelerometer readings. The tests
 * then read the results from Protocol, CadenceCalculator, the log folder and the sound pool. One
 * test rides two laps on GPS and checks speed, distance, position, power and the written log. One
 * checks that the cadence filter stored for the sport decides what counts as a pedal stroke, and
 * one checks the fall and landing sounds on skis. Each test starts the host itself, and close()
 * shuts it after every test.
 */
package somo.android.gps;

import static ac.core.AppHost.idle;
import static ac.core.AppHost.settle;
import static ac.core.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ac.core.AppHost;
import ac.core.DataScreen;
import ac.core.LifecycleManager;
import ac.core.SettingsManager;
import somo.android.file.FileManager;
import somo.common.Protocol;
import somo.phone.accelerometer.CadenceCalculator;
import vc.core.R;

@RunWith(RobolectricTestRunner.class)
public class PhoneSensorsTest {

	@After
	public void close() {
		// Runs after each test, so sensors, threads and static state the host set up do not carry
		// into the next test.
		AppHost.close();
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A GPS fix of the phone, metres north of a start point. */
	static void fix(double northMetres, float speed, long time) {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		// 111195 m is one degree of latitude, so 40 m north gives 47.0 + 0.0003597 = 47.0003597.
		// Longitude and altitude stay fixed, so only the north offset moves the rider.
		l.setLatitude(47.0 + northMetres / 111195.0);
		l.setLongitude(8.0);
		l.setAltitude(420);
		l.setSpeed(speed);
		l.setTime(time);
		// The elapsed-realtime stamp is the real clock's, while setTime carries the caller's time,
		// so fixes are spaced by the given times whatever the real wait.
		l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(l);
	}

	@Test
	public void gpsFixesGiveSpeedDistancePositionPowerAndLogRows() throws Exception {
		AppHost.phoneSensors();
		DataScreen screen = AppHost.ready();
		long t0 = System.currentTimeMillis();
		// rolling to the line at 7 m/s, then Start and two laps at 10 m/s
		for (int i = -3; i <= 4; i++) {
			// For i from -3 to 0 the rider rolls 7 m a second up to the 0 m mark. From 1 to 4 it
			// goes 10 m a second to 40 m, with each fix 1000 ms later in its own time.
			fix(i <= 0 ? 7 * i : 10 * i, i <= 0 ? 7f : 10f, t0 + 1000 * i);
			AppHost.acceleration(0f, 0f, 9.81f);
			Thread.sleep(100);
			idle(1000);
			if (i == 0) {
				// Start is pressed right after the 0 m fix, so the 21 m rolled before it do not
				// count. The lap at i == 2 splits the ride at 20 m.
				screen.findViewById(R.id.button_start_stop).performClick();
				idle(100);
			}
			if (i == 2) {
				screen.findViewById(R.id.button_lap).performClick();
				settle();
			}
		}
		until(() -> Protocol.getDistance() > 39f);
		// 10 m/s × 3.6 = 36 km/h, and the distance is the 40 m covered since Start.
		assertEquals(36f, Protocol.getVelocity(), 0.5f);
		assertEquals(40f, Protocol.getDistance(), 1f);
		assertEquals(47.0 + 40 / 111195.0, Protocol.getPosition().getLatitude(), 1e-6);
		AppHost.acceleration(0f, 0f, 9.81f);
		assertTrue("power from the GPS speed on the level", Protocol.PowerStats.getCurrentPower() > 100);

		// Stopping opens a comment dialog, and cancelling it finishes the ride and writes the log
		// files.
		Thread.sleep(1100);
		screen.findViewById(R.id.button_start_stop).performClick();
		idle(100);
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.cancelCommentButton).performClick();
		settle();
		List<String> rows = new ArrayList<String>();
		List<String> totals = new ArrayList<String>();
		// Files whose name holds 000_ carry the lap and total rows; all other files carry the
		// per-fix data rows.
		for (File f : new File(LifecycleManager.INSTANCE.getFileManager().getLogFolder()).listFiles()) {
			(f.getName().contains("000_") ? totals : rows).addAll(Files.readAllLines(f.toPath()));
		}
		// The 40 m fix's latitude, 47.0003597, prints starting with 47.00035 and is followed by
		// the fixed longitude and altitude columns.
		assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.contains("47.00035") && r.contains(",8.0,420.0,")));
		// each lap row and the total row: time (ms), distance (m), average and max speed (km/h)
		List<String[]> stats = new ArrayList<String[]>();
		totals.stream().filter(r -> r.startsWith("lap,") || r.startsWith("total,")).forEach(r -> stats.add(r.split(",")));
		assertEquals(totals.toString(), 3, stats.size());
		// The laps are 0 to 20 m and 20 to 40 m, so each is about 20 m.
		assertEquals(20f, Float.parseFloat(stats.get(0)[2]), 1f);
		assertEquals(20f, Float.parseFloat(stats.get(1)[2]), 1f);
		String[] total = stats.get(2);
		// Four fixes 1000 ms apart after Start give about 4000 ms. The speed was 10 m/s
		// throughout, so the average, maximum and minimum all read 36 km/h.
		assertEquals(4000f, Float.parseFloat(total[1]), 500f);
		assertEquals(40f, Float.parseFloat(total[2]), 1f);
		assertEquals(36f, Float.parseFloat(total[3]), 4f);
		assertEquals(36f, Float.parseFloat(total[4]), 0.5f);
		assertEquals("the minimum speed is the ride's", 36f, Float.parseFloat(total[5]), 0.5f);

		// after Reset the GPS runs on: a fix while stopped, then the next one's speed shows
		screen.findViewById(R.id.button_reset).performClick();
		settle();
		// The first fix after Reset, at 50 m, arrives while stopped. The next, at 55 m, reports 5
		// m/s, which is 18 km/h.
		fix(50, 10f, t0 + 5000);
		idle(1000);
		fix(55, 5f, t0 + 6000);
		until(() -> Math.abs(Protocol.getVelocity() - 18f) < 0.5f);
	}

	@Test
	public void theRidersCadenceFilterIsTheOneUsed() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("SPORT", 0).commit();
		// The 2.5 filter is written to the preferences for sport 0, set just above, before the
		// host starts.
		app().getSharedPreferences("0", 0).edit().putString(app().getString(R.string.settings_cadence_filter), "2.5").commit();
		AppHost.phoneSensors();
		AppHost.ready();
		long end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end) {
			// A sine with a 667 ms period is 1.5 swings a second, or 90 a minute. An amplitude of
			// 1 stays inside the 2.5 filter, so no stroke is counted.
			AppHost.acceleration(0f, 0f, 9.81f + (float) Math.sin(2 * Math.PI * System.currentTimeMillis() / 667.0));
			Thread.sleep(20);
		}
		assertEquals("a swing within the rider's filter is no pedal stroke", 0f, CadenceCalculator.getCadence(), 0);
		end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end) {
			// The same rate at amplitude 3 clears the filter, so the cadence is 60000 / 667 ≈ 90 a
			// minute.
			AppHost.acceleration(0f, 0f, 9.81f + 3f * (float) Math.sin(2 * Math.PI * System.currentTimeMillis() / 667.0));
			Thread.sleep(20);
		}
		assertEquals(90, Protocol.CadenceStats.getCurrentCadence(), 4);
	}

	@Test
	public void aFallAndALandingRaiseTheFreeFallEventsOnSkis() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("SPORT", 1).commit();
		AppHost.phoneSensors();
		// The test builds its own settings and file managers and sets both on LifecycleManager
		// before the worker threads are created.
		SettingsManager settings = new SettingsManager(app());
		settings.readAll();
		FileManager files = new FileManager(app());
		files.initDataFolder();
		File folder = new File(files.getSoundFolder());
		folder.mkdirs();
		// The two event sounds are copied from the app's assets into the sound folder, because the
		// pool is checked for playbacks by that folder's paths.
		for (String s : new String[] {"air.wav", "landing.wav"}) {
			try (java.io.InputStream in = app().getAssets().open("audio/ask/" + s)) {
				Files.copy(in, new File(folder, s).toPath());
			}
		}
		LifecycleManager.INSTANCE.setSettingsManager(settings);
		LifecycleManager.INSTANCE.setFileManager(files);
		LifecycleManager.INSTANCE.createWorkerThreads();
		// The ride is marked as started directly, since no screen with a Start button is opened
		// here.
		Protocol.setStarted(true);
		// Two still readings come first. About 180 ms near zero g follows for the fall, then a 14
		// m/s² spike for the landing, then stillness again. Each reading is held 60 ms.
		for (float g : new float[] {9.81f, 9.81f, 1f, 0.5f, 0.8f, 14f, 9.81f}) {
			AppHost.acceleration(0f, 0f, g);
			Thread.sleep(60);
		}
		// The pool is reached through the sound handler's private adapter field and that adapter's
		// pool field.
		org.robolectric.shadows.ShadowSoundPool pool = shadowOf((android.media.SoundPool) org.robolectric.util.ReflectionHelpers.getField(
				org.robolectric.util.ReflectionHelpers.getField(LifecycleManager.INSTANCE.getSoundEventHandler(), "adapter"), "pool"));
		until(() -> !pool.getPathPlaybacks(new File(folder, "landing.wav").getPath()).isEmpty());
		// The whole fall plays the air sound exactly once, not once per low reading.
		assertEquals(1, pool.getPathPlaybacks(new File(folder, "air.wav").getPath()).size());
	}
}
