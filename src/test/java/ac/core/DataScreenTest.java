/*
 * Robolectric tests of the main data screen. Each test starts it through AppHost.ready(), which
 * accepts the terms and declines the sensor search. Sensor input is simulated with local
 * broadcasts in the CSC format, with a Zephyr packet passed to the data provider manager, with
 * broadcasts to DataScreen's action receiver and with messages from a declared watch node. The
 * tests then assert on the screen's views, its dialogs and menus, the started activities and the
 * static state in Protocol and ApplConfig. Teardown resets the static configuration the tests
 * change, so the next test starts afresh.
 */
package ac.core;

import static ac.core.AppHost.idle;
import static ac.core.AppHost.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.WearableHost;
import com.vc.ble.csc.CscHubActivity;
import com.vc.ble.profile.BleProfileService;

import somo.android.sensor.hrm.HrmPreferences;
import somo.android.sensor.hrm.ZephyrHrmReading;
import somo.common.ApplConfig;
import somo.common.Protocol;
import somo.common.data.DataProviderManager;
import vc.core.R;

@RunWith(RobolectricTestRunner.class)
public class DataScreenTest {

	/**
	 * The common prefix of the CSC broadcast actions and extras that the screen listens for.
	 */
	static final String CSC = "no.nordicsemi.android.nrftoolbox.csc.";

	@After
	public void close() {
		// Resets the screen, the LifecycleManager and Protocol. The two ApplConfig setters undo
		// the static settings that the tests change.
		AppHost.close();
		ApplConfig.setDelayedStart((byte) 0);
		ApplConfig.setMeasuringUnit((byte) 0);
	}

	static android.app.Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** What a connected hub or crank sensor's service broadcasts. */
	static void sensorConnected(String name) {
		// Sends connection state 1 for a fixed address, with the device name given.
		BleProfileService.sendConnectionState(app(), 1, "00:11:22:33:44:55", name, null);
	}

	static void wheel(float kmh, float metres) {
		// Wheel and cadence samples go through LocalBroadcastManager, not as app-wide broadcasts.
		LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent(CSC + "BROADCAST_WHEEL_DATA")
				.putExtra(CSC + "EXTRA_SPEED", kmh).putExtra(CSC + "EXTRA_DISTANCE", metres));
	}

	static void cadence(int periodMs, float revolutions) {
		LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent(CSC + "BROADCAST_CADENCE_RAW_DATA")
				.putExtra(CSC + "EXTRA_CADENCE_PERIOD", periodMs).putExtra(CSC + "EXTRA_CADENCE_REVOLUTIONS", revolutions));
	}

	static String text(DataScreen s, int id) {
		return ((TextView) s.findViewById(id)).getText().toString();
	}

	static void sportPreference(String key, String value) {
		// Writes to the preferences file named "5" with commit(), so the value is stored before
		// the screen reads it.
		app().getSharedPreferences("5", 0).edit().putString(key, value).commit();
	}

	@Test
	public void delayedStartWaitsForThePedalOrVStartAndCanBeCancelled() throws Exception {
		// With this preference set to "1", a tap on Start waits for the first pedal stroke.
		sportPreference(app().getString(R.string.settings_start), "1");
		DataScreen screen = AppHost.ready();
		screen.findViewById(R.id.button_start_stop).performClick();
		idle(100);
		assertFalse(Protocol.isStarted());
		cadence(660, 1f);
		settle();
		assertTrue("started on the first pedal stroke", Protocol.isStarted());

		screen.findViewById(R.id.button_reset).performClick();
		// Delayed start 2 waits for speed; the 3 km/h sample is below V_start and must not start
		// the ride.
		ApplConfig.setDelayedStart((byte) 2);
		screen.findViewById(R.id.button_start_stop).performClick();
		idle(100);
		wheel(3f, 1f);
		settle();
		assertFalse(Protocol.isStarted());
		// One km/h above V_start starts the ride.
		wheel(ApplConfig.getVStart() + 1, 5f);
		settle();
		assertTrue("started on reaching V_start", Protocol.isStarted());

		screen.findViewById(R.id.button_reset).performClick();
		screen.findViewById(R.id.button_start_stop).performClick();
		idle(100);
		// Cancelling the waiting dialog abandons the delayed start, so even a speed above V_start
		// no longer starts the ride.
		ShadowDialog.getLatestDialog().cancel();
		idle(100);
		assertEquals(screen.getString(R.string.message_start_cancelled), ShadowToast.getTextOfLatestToast());
		wheel(ApplConfig.getVStart() + 1, 5f);
		settle();
		assertFalse(Protocol.isStarted());
	}

	@Test
	public void screenShowsTheSensorsValuesInTheChosenUnits() throws Exception {
		// Unit "1" gives the mph caption that is asserted below.
		sportPreference(app().getString(R.string.settings_measuring_unit), "1");
		DataScreen screen = AppHost.ready();
		idle(600);
		assertEquals("dashes while no hub is connected", "--", text(screen, R.id.speedInt));

		sensorConnected("VC HUB");
		sensorConnected("VC CRANK");
		screen.findViewById(R.id.button_start_stop).performClick();
		// Four samples at 30 km/h and a 667 ms crank period.
		for (int i = 0; i < 4; i++) {
			wheel(30f, 8.3f);
			cadence(667, 1f);
		}
		DataProviderManager mgr = LifecycleManager.INSTANCE.getDataProviderManager();
		ZephyrHrmReading hr = new ZephyrHrmReading();
		// Byte 12 holds 142, which is stored as the signed byte -114. The screen showing "142"
		// means it is read back unsigned.
		byte[] packet = new byte[60];
		packet[12] = (byte) 142;
		hr.parseData(packet);
		mgr.dataUpdated(mgr.getProvider(4), hr);
		settle();
		// 30 km/h is 30 / 1.609344 ≈ 18.64 mph, shown as the integer part "18" and the first
		// decimal "6".
		AppHost.until(() -> "18".equals(text(screen, R.id.speedInt)));
		assertEquals("6", text(screen, R.id.speedFrac));
		assertEquals(screen.getString(R.string.caption_speed_mph), text(screen, R.id.speedLabel));
		// A 667 ms crank period gives 60000 / 667 ≈ 89.96, shown as "90".
		assertEquals("90", text(screen, R.id.line2left));
		assertEquals("142", text(screen, R.id.line3left));
		// The ride is expected to have run for less than ten seconds.
		assertTrue(text(screen, R.id.time).matches("0:00:0\\d"));

		ViewSwitcher pages = screen.findViewById(R.id.data);
		// A tap on the data area flips the switcher to its second page.
		pages.performClick();
		idle(100);
		assertEquals(1, pages.getDisplayedChild());
	}

	@Test
	public void sportMenuSwitchesToMountainBikingAndResetsTheRide() throws Exception {
		DataScreen screen = AppHost.ready();
		screen.findViewById(R.id.button_start_stop).performClick();
		idle(100);
		screen.findViewById(R.id.button_start_stop).performClick();
		idle(100);
		// Cancelling the comment dialog after the stop leaves lap 1 recorded.
		ShadowDialog.getLatestDialog().findViewById(R.id.cancelCommentButton).performClick();
		assertEquals(1, Protocol.getLap());

		shadowOf(screen).clickMenuItem(R.id.menu_sport);
		idle(100);
		AlertDialog sports = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 2 of the sport list sets sport 0 with the mountain-bike icon, and the switch resets
		// the lap count to 0.
		shadowOf(sports).clickOnItem(2);
		idle(500);
		assertEquals(0, ApplConfig.getSport());
		assertEquals(0, Protocol.getLap());
		assertEquals(R.drawable.icon_mtb, shadowOf(((android.widget.ImageView) screen.findViewById(R.id.sport_icon)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aboutShowsTheVersionAndExitIsConfirmed() throws Exception {
		DataScreen screen = AppHost.ready();
		shadowOf(screen).clickMenuItem(R.id.menu_about);
		idle(100);
		AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
		// The about dialog must carry the version text "2.8".
		assertTrue(shadowOf(about).getMessage().toString().contains("2.8"));

		shadowOf(screen).clickMenuItem(R.id.menu_exit);
		idle(100);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		assertTrue(screen.isFinishing());
		// Confirming exit finishes the screen and stops DataService.
		assertEquals(DataService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void missingStorageIsTold() {
		// The storage folder points to a path that does not exist. launch() is used instead of
		// ready(), because no terms dialog is expected before the storage dialog.
		android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("ROOT_FOLDER", "/proc/no/such/folder/").commit();
		DataScreen screen = AppHost.launch().get();
		idle(3000);
		AlertDialog missing = (AlertDialog) ShadowDialog.getLatestDialog();
		missing.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void menuAndLongPressesOpenTheirScreensAndRidingDisablesSettings() throws Exception {
		DataScreen screen = AppHost.ready();
		shadowOf(screen).clickMenuItem(R.id.menu_help);
		Intent help = lastStarted(screen);
		assertEquals("file:///android_asset/html/help.html", help.getStringExtra("HtmlViewer.FILE"));

		screen.findViewById(R.id.speedInt).performLongClick();
		assertEquals(CscHubActivity.class.getName(), lastStarted(screen).getComponent().getClassName());
		screen.findViewById(R.id.line2left).performLongClick();
		assertEquals(com.vc.ble.csc.CscCrankActivity.class.getName(), lastStarted(screen).getComponent().getClassName());
		screen.findViewById(R.id.line3left).performLongClick();
		assertEquals(HrmPreferences.class.getName(), lastStarted(screen).getComponent().getClassName());

		screen.findViewById(R.id.power).performLongClick();
		idle(100);
		// With neither a licence nor a sensor address, a long press on power offers the sensor
		// search instead of the licence sheet.
		assertEquals("no licence, no sensor: the sensor search is offered", screen.getString(R.string.message_sensor_discover_prompt_title),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());

		screen.findViewById(R.id.button_start_stop).performClick();
		idle(100);
		// The menu is built and prepared by hand. While a ride runs, settings and maps are
		// disabled but help stays enabled.
		Menu menu = new org.robolectric.fakes.RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.menu_settings).isEnabled());
		assertFalse(menu.findItem(R.id.menu_maps).isEnabled());
		assertTrue(menu.findItem(R.id.menu_help).isEnabled());
	}

	@Test
	public void licenceSheetRefusesEveryKeyAndSendsBuyersToTheShop() throws Exception {
		DataScreen screen = AppHost.ready();
		// A stored sensor address makes the long press on power show the licence sheet; item 0
		// asks for a key.
		ApplConfig.setSensorAddress("00:11:22:33:44:55");
		screen.findViewById(R.id.power).performLongClick();
		idle(100);
		AlertDialog sheet = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(sheet).clickOnItem(0);
		idle(100);
		AlertDialog key = (AlertDialog) ShadowDialog.getLatestDialog();
		((android.widget.EditText) shadowOf(key).getView()).setText("12345678");
		key.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		assertFalse(ApplConfig.LICENCE_VALID);
		assertEquals(screen.getString(R.string.message_uncorrect_licence_key), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());

		screen.findViewById(R.id.power).performLongClick();
		idle(100);
		// Item 2 of the licence sheet opens the shop page in a viewer.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		Intent shop = lastStarted(screen);
		assertEquals(Intent.ACTION_VIEW, shop.getAction());
		assertEquals("http://shop.example", shop.getDataString());
		// Clears the static address; close() does not reset it.
		ApplConfig.setSensorAddress(null);
	}

	/** The activity the screen started last. */
	static Intent lastStarted(DataScreen screen) {
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void broadcastActionsDriveTheRide() throws Exception {
		DataScreen screen = AppHost.ready();
		// The action receiver maps ACTION 1 to start, 3 to a new lap and 4 to stop, as the
		// assertions show.
		app().sendBroadcast(new Intent(DataScreen.ActionReceiver.ACTION).putExtra("ACTION", 1));
		idle(100);
		assertTrue(Protocol.isStarted());
		app().sendBroadcast(new Intent(DataScreen.ActionReceiver.ACTION).putExtra("ACTION", 3));
		idle(100);
		assertEquals(2, Protocol.getLap());
		app().sendBroadcast(new Intent(DataScreen.ActionReceiver.ACTION).putExtra("ACTION", 4));
		idle(100);
		assertFalse(Protocol.isStarted());
		assertEquals("Start", ((Button) screen.findViewById(R.id.button_start_stop)).getText().toString());
	}

	@Test
	public void serviceNotificationBringsTheDataScreenBack() {
		// The service is created and started directly, with no screen, to check the ongoing
		// notification it posts under the id R.string.app_name.
		DataService service = Robolectric.buildService(DataService.class).create().startCommand(0, 1).get();
		NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(R.string.app_name);
		assertNotNull(n);
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(DataScreen.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void watchGetsTheRideAndItsButtonsDriveIt() throws Exception {
		DataScreen screen = AppHost.ready();
		// Declaring a watch node should make the screen publish its ride data; the sleep gives
		// that publication time before the data item is read.
		WearableHost.INSTANCE.declareNode("w1", "Wrist");
		idle(100);
		Thread.sleep(1500);
		DataMap data = WearableHost.INSTANCE.getDataItem("/wearable_data").getDataMap();
		assertEquals(Boolean.FALSE, data.get("started"));

		// Messages from the watch node drive the ride just as the screen's own buttons do.
		WearableHost.INSTANCE.sendMessage("w1", "StartStop", null);
		idle(200);
		assertTrue(Protocol.isStarted());
		WearableHost.INSTANCE.sendMessage("w1", "Lap", null);
		idle(200);
		assertEquals(2, Protocol.getLap());
		// Waits for the next publication so that the data item shows lap 2.
		Thread.sleep(1200);
		assertEquals(Integer.valueOf(2), WearableHost.INSTANCE.getDataItem("/wearable_data").getDataMap().get("lap"));
	}
}
