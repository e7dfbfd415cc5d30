/*
 * Opens the settings screens the way a user reaches them and checks how entered values are
 * validated, stored in the shared preferences named "5", and applied to ApplConfig, WatchSettings
 * and other app state. The helpers open the activity that the data screen last started and find
 * preferences in the PreferenceFragment held in android.R.id.content. They then feed in values
 * through enter, which copies a preference's own change path: the listener can refuse the value,
 * and otherwise it is stored. Each test builds its screens from AppHost, and close undoes the
 * measuring-unit switch, because ApplConfig holds it statically.
 */
package ac.core;

import static ac.core.AppHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.android.gms.wearable.WearableHost;

import afzkl.development.colorpickerview.dialog.ColorPickerDialogFragment;
import somo.android.settings.SensorsListActivity;
import somo.android.settings.WatchDataActivity;
import somo.android.settings.WatchListActivity;
import somo.android.settings.WheelSizeActivity;
import somo.common.ApplConfig;
import somo.common.view.WatchSettings;
import vc.core.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@After
	public void close() {
		AppHost.close();
		// unitsSwitchConvertsTheStoredValues changes the unit, so it is set back to 0 after every
		// test.
		ApplConfig.setMeasuringUnit((byte) 0);
	}

	/** Opens the screen the data screen started last, as the system does. */
	static <A extends Activity> A open(DataScreen screen, Class<A> type) {
		// This takes the next intent the data screen started, which is also removed from the
		// queue, so each call gets a different intent. The class check fails the test if some
		// other screen was started in between.
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup takes the activity through create, start and resume with the original intent, so
		// it sees the same extras the app passed.
		A a = Robolectric.buildActivity(type, intent).setup().get();
		idle(100);
		return a;
	}

	static PreferenceFragment fragment(Activity a) {
		// This expects the settings activity to place its PreferenceFragment in the content view;
		// a different fragment there fails the cast.
		return (PreferenceFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
	}

	static Preference pref(Activity a, int key) {
		return fragment(a).findPreference(a.getString(key));
	}

	/** What the preference does with a value the user entered: ask its listener, then keep it. */
	public static boolean enter(Preference p, Object value) {
		// If a listener exists and returns false, the method returns before storing anything and
		// before idling. A refused value therefore leaves the stored one as it was.
		Preference.OnPreferenceChangeListener l = p.getOnPreferenceChangeListener();
		if (l != null && !l.onPreferenceChange(p, value)) {
			return false;
		}
		// Only these three preference types are stored. Any other type passes the listener and
		// returns true without storing anything.
		if (p instanceof EditTextPreference) {
			((EditTextPreference) p).setText((String) value);
		} else if (p instanceof ListPreference) {
			((ListPreference) p).setValue((String) value);
		} else if (p instanceof TwoStatePreference) {
			((TwoStatePreference) p).setChecked((Boolean) value);
		}
		idle(100);
		return true;
	}

	/** A tap on the preference. */
	static void tap(Activity a, int key) {
		// A click needs the PreferenceScreen that holds the preference, so it is looked up through
		// the same fragment.
		pref(a, key).performClick(fragment(a).getPreferenceScreen());
		idle(100);
	}

	static SettingsList settings(DataScreen screen) {
		// Picking the settings menu item makes the data screen start SettingsList, which open then
		// builds.
		shadowOf(screen).clickMenuItem(R.id.menu_settings);
		return open(screen, SettingsList.class);
	}

	@Test
	public void entriesAreStoredAndAppliedWhenTheDataScreenReturns() throws Exception {
		ActivityController<DataScreen> c = AppHost.accepted();
		SettingsList s = settings(c.get());
		assertTrue(enter(pref(s, R.string.settings_lap_distance), "2"));
		assertTrue(enter(pref(s, R.string.settings_sound_repeat_cadence_key), "30"));
		// Values are stored as strings, and the string goes into the preferences file unchanged.
		assertEquals("2", s.getSharedPreferences("5", 0).getString(s.getString(R.string.settings_lap_distance), null));

		// Cycling the data screen through pause, stop and restart back to resume makes it read the
		// settings again. The lap distance entered as "2" comes back as 2000, a factor of 1000,
		// and the cadence comes back as 30.
		c.pause().stop().restart().start().resume();
		assertEquals(2000f, ApplConfig.getLapDistance(), 0.1f);
		assertEquals(30, ApplConfig.getRepeatCadence());
	}

	@Test
	public void unitsSwitchConvertsTheStoredValues() throws Exception {
		SettingsList s = settings(AppHost.ready());
		enter(pref(s, R.string.settings_v_start), "10");
		assertTrue(enter(pref(s, R.string.settings_measuring_unit), "1"));
		SharedPreferences p = s.getSharedPreferences("5", 0);
		// After the unit switch, the stored start speed of 10 is rescaled to about 6.2137, that is
		// 10 × 0.62137, and the weight-unit switch is stored as false. ApplConfig still keeps 10,
		// so only the value stored for display is converted.
		assertEquals(6.2137f, Float.parseFloat(p.getString(s.getString(R.string.settings_v_start), null)), 0.01f);
		assertEquals(false, p.getBoolean(s.getString(R.string.settings_weight_unit), true));
		assertEquals(10f, ApplConfig.getVStart(), 0.01f);
	}

	@Test
	public void validatorsRefuseBadValuesWithTheirMessage() throws Exception {
		SettingsList s = settings(AppHost.ready());
		// A refused entry returns false and shows the validator's own message as the latest toast.
		// "60 x" fails because the zones hold a non-number, and a cadence smoothing of 1.5 or 0 is
		// out of range.
		assertFalse(enter(pref(s, R.string.settings_vc), "fast slow"));
		assertEquals(s.getString(R.string.validator_vc), ShadowToast.getTextOfLatestToast());
		assertFalse(enter(pref(s, R.string.settings_cadence_zones), "60 x"));
		assertFalse(enter(pref(s, R.string.settings_cadence_smooth), "1.5"));
		assertEquals(s.getString(R.string.validator_cadence_smooth), ShadowToast.getTextOfLatestToast());
		assertFalse(enter(pref(s, R.string.settings_cadence_smooth), "0"));
		// A refresh rate of 20 is refused but 250 is taken, so the check is a lower bound that
		// lies somewhere between those two values.
		assertFalse(enter(pref(s, R.string.settings_refresh_rate), "20"));
		assertEquals(s.getString(R.string.validator_refresh_rate), ShadowToast.getTextOfLatestToast());
		assertTrue(enter(pref(s, R.string.settings_refresh_rate), "250"));
		// the refresh rate's keyboard takes whole milliseconds: a typed point is left out
		android.widget.EditText rate = ((EditTextPreference) pref(s, R.string.settings_refresh_rate)).getEditText();
		rate.setText("");
		for (char c : "30.0".toCharArray()) {
			// Each character becomes a key press: '.' maps to KEYCODE_PERIOD and a digit d maps to
			// KEYCODE_0 + d. The field drops the period, so "30.0" arrives as "300", which is then
			// stored.
			int key = c == '.' ? android.view.KeyEvent.KEYCODE_PERIOD : android.view.KeyEvent.KEYCODE_0 + c - '0';
			rate.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, key));
			rate.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, key));
		}
		assertTrue(enter(pref(s, R.string.settings_refresh_rate), rate.getText().toString()));
		assertEquals("300", s.getSharedPreferences("5", 0).getString(s.getString(R.string.settings_refresh_rate), null));
		assertTrue(enter(pref(s, R.string.settings_vc), "10 20"));
		// an entry left empty is refused, the numbers stay
		assertFalse(enter(pref(s, R.string.settings_refresh_rate), ""));
		assertEquals(s.getString(R.string.validator_refresh_rate), ShadowToast.getTextOfLatestToast());
		assertFalse(enter(pref(s, R.string.settings_cadence_smooth), ""));
		assertEquals(s.getString(R.string.validator_cadence_smooth), ShadowToast.getTextOfLatestToast());
		// Each empty entry is refused with its message, and the earlier "300" stays in storage.
		assertFalse(enter(pref(s, R.string.settings_v_start), ""));
		assertEquals("300", s.getSharedPreferences("5", 0).getString(s.getString(R.string.settings_refresh_rate), null));
	}

	@Test
	public void startModeEnablesVStartAndPowerSavingSwitchesGps() throws Exception {
		SettingsList s = settings(AppHost.ready());
		// Start mode "2" enables the start-speed preference and "1" disables it, so the listener
		// changes the enabled state as the mode changes.
		enter(pref(s, R.string.settings_start), "2");
		assertTrue(pref(s, R.string.settings_v_start).isEnabled());
		enter(pref(s, R.string.settings_start), "1");
		assertFalse(pref(s, R.string.settings_v_start).isEnabled());

		android.location.LocationManager lm = (android.location.LocationManager) s.getSystemService(android.content.Context.LOCATION_SERVICE);
		// settle runs first so that the location request made while the app starts is registered
		// before it is checked.
		AppHost.settle();
		assertFalse(shadowOf(lm).getRequestLocationUpdateListeners().isEmpty());
		// Turning GPS power saving off clears the GPS flag in ApplConfig, and after settling, no
		// location listener is left.
		enter(pref(s, R.string.settings_power_saving_gps), false);
		assertFalse(ApplConfig.isGpsEnabled());
		AppHost.settle();
		assertTrue(shadowOf(lm).getRequestLocationUpdateListeners().isEmpty());
	}

	@Test
	public void soundFoldersAreCreatedOnceAndListed() throws Exception {
		SettingsList s = settings(AppHost.ready());
		// The new folder shows up in the file manager's list of sound folders, and entering the
		// same name again is refused with the message naming it.
		assertTrue(enter(pref(s, R.string.settings_folder_new), "mine"));
		assertTrue(java.util.Arrays.asList(LifecycleManager.INSTANCE.getFileManager().listSoundFolders()).contains("mine"));
		assertFalse(enter(pref(s, R.string.settings_folder_new), "mine"));
		assertEquals("The folder mine already exists", ShadowToast.getTextOfLatestToast());
		ListPreference folders = (ListPreference) pref(s, R.string.settings_folder);
		assertTrue(java.util.Arrays.asList(folders.getEntryValues()).contains("mine"));
		// The folder list offers the new folder, and choosing it opens a dialog whose message
		// names it.
		enter(folders, "mine");
		assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("mine"));
	}

	@Test
	public void masterResetRestoresTheDefaultsAndPowerIsLicenceGated() throws Exception {
		SettingsList s = settings(AppHost.ready());
		enter(pref(s, R.string.settings_lap_distance), "7");
		// After the lap distance is changed to 7, the reset is confirmed with the positive button,
		// which shows the success toast and puts the stored lap distance back to "1".
		tap(s, R.string.settings_reset);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(200);
		assertEquals(s.getString(R.string.settings_reset_message_ok), ShadowToast.getTextOfLatestToast());
		assertEquals("1", s.getSharedPreferences("5", 0).getString(s.getString(R.string.settings_lap_distance), null));

		// The power entry opens a dialog with the retry-connect title. Either nothing is started
		// or the started screen is not PowerPreferences, so the power settings stay shut in this
		// run.
		tap(s, R.string.settings_power);
		assertEquals(s.getString(R.string.message_sensor_retry_connect_text), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		Intent started = shadowOf(s).getNextStartedActivity();
		assertTrue(started == null || !started.getComponent().getClassName().endsWith("PowerPreferences"));
	}

	@Test
	public void sensorsListIsReachedFromTheDiscoverPrompt() {
		// AppHost.accepted leaves a sensor prompt on screen, and its positive button makes the
		// data screen start SensorsListActivity.
		DataScreen screen = AppHost.accepted().get();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		SensorsListActivity list = open(screen, SensorsListActivity.class);
		PreferenceFragment f = fragment(list);
		assertNotNull(f.findPreference(list.getString(R.string.settings_ant_enable)));
		// The first entry of the sensor list opens SensorPreferences through its intent.
		assertEquals("somo.android.sensor.SensorPreferences", f.getPreferenceScreen().getPreference(0).getIntent().getComponent().getClassName());
	}

	@Test
	public void wheelSizeIsShownAndStoredAsPerimeterAndRatio() throws Exception {
		DataScreen screen = AppHost.ready();
		// A long click on the distance field opens the wheel-size screen.
		screen.findViewById(R.id.distance).performLongClick();
		WheelSizeActivity w = open(screen, WheelSizeActivity.class);
		// Ratio and perimeter are kept in step through π. A ratio of 700 stores a perimeter of
		// 2199, since 700 × π ≈ 2199.1. A perimeter of 2105 gives a factor of 670, since 2105 / π
		// ≈ 670.04.
		assertTrue(enter(pref(w, R.string.settings_sensor_wheel_ratio), "700"));
		SharedPreferences p = w.getSharedPreferences("5", 0);
		assertEquals("2199", p.getString(w.getString(R.string.settings_sensor_perimeter), null));
		assertEquals(700, ApplConfig.getWheelFactor());
		assertTrue(enter(pref(w, R.string.settings_sensor_perimeter), "2105"));
		assertEquals(670, ApplConfig.getWheelFactor());
		// A ratio of 50 and an empty perimeter are both refused, so the factor stays 670.
		assertFalse(enter(pref(w, R.string.settings_sensor_wheel_ratio), "50"));
		assertFalse(enter(pref(w, R.string.settings_sensor_perimeter), ""));
		assertEquals(670, ApplConfig.getWheelFactor());

		// Saving a calibration of 700 through the settings manager also rewrites the stored
		// perimeter to 2199.
		LifecycleManager.INSTANCE.getSettingsManager().saveSensorCalibration(700);
		assertEquals("2199", p.getString(w.getString(R.string.settings_sensor_perimeter), null));
	}

	@Test
	public void watchSettingsArePickedAndPutOnTheWatch() throws Exception {
		// The watch node is declared before WatchListActivity is built, so the screen finds a
		// connected watch and puts the start-app data item.
		WearableHost.INSTANCE.declareNode("w1", "Wrist");
		WatchListActivity w = Robolectric.buildActivity(WatchListActivity.class).setup().get();
		idle(100);
		Thread.sleep(300);
		assertNotNull("the watch app is opened on the connected watch", WearableHost.INSTANCE.getDataItem("/wearable_start_app"));

		tap(w, R.string.settings_watch_text_colour_key);
		// The test expects the fourth list item, index 3, to set PALETTE[2] as the text colour.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
		idle(100);
		assertEquals(ColorPickerDialogFragment.PALETTE[2], WatchSettings.getTextColour());
		// A scroll delay of 5000 and auto-scroll off reach WatchSettings as soon as they are
		// entered.
		enter(pref(w, R.string.settings_watch_scroll_delay_key), "5000");
		enter(pref(w, R.string.settings_watch_auto_scroll_key), false);
		assertEquals(5000, WatchSettings.getScrollDelay());
		assertFalse(WatchSettings.getAutoScroll());
	}

	@Test
	public void watchDataSelectsTheValuesAsBits() throws Exception {
		WatchDataActivity w = Robolectric.buildActivity(WatchDataActivity.class).setup().get();
		idle(100);
		enter(pref(w, R.string.settings_watch_distance_spot_key), false);
		// The distance switch controls bit 0x8 of the shown-stats mask: off clears it and on sets
		// it.
		assertEquals(0, WatchSettings.getStatsShown() & 0x8);
		enter(pref(w, R.string.settings_watch_distance_spot_key), true);
		assertEquals(0x8, WatchSettings.getStatsShown() & 0x8);

		// The bit is cleared directly and AppHost.ready is called. Afterwards the bit is set again
		// from the stored switch, which was last on, while bit 0x4 stays clear.
		WatchSettings.editStatsShown(0x8, false);
		AppHost.ready();
		assertEquals("the stored distance switch is read as bit 8", 0x8, WatchSettings.getStatsShown() & 0x8);
		assertEquals(0x4 & WatchSettings.getStatsShown(), 0);
	}
}
