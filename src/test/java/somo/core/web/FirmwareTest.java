/*
 * Runs the firmware update flows of the app against a test web server and a simulated BLE phone. A
 * stored hub address makes the app connect to a hub reporting version 4.5.170101.3, and the server
 * offers 4.6.170315. From there the tests walk the dialogs for updating now, searching for the
 * sensor in DFU mode, and changing the sensor type. A manual check asks for the newest, an equal,
 * a missing or every version. One test confirms that a closed data screen asks for nothing.
 * ServiceHost stands in for the BLE services and is reset after each test.
 */
package somo.core.web;

import static ac.core.AppHost.latestDialogText;
import static ac.core.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.Preference;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ac.core.AppHost;
import ac.core.DataScreen;
import ac.core.LifecycleManager;
import com.vc.ble.BleSensorTest;
import com.vc.ble.ServiceHost;
import com.vc.ble.profile.BleProfileService;
import com.vc.ble.csc.CscHubActivity;
import somo.android.settings.SensorsListActivity;
import standin.BleCscSensor;
import vc.core.R;

public class FirmwareTest extends WebHost {

	/**
	 * ServiceHost keeps services between tests unless reset here.
	 */
	@After
	public void endServices() {
		ServiceHost.reset();
	}

	/**
	 * Confirms the dialog shown last and lets the resulting work run.
	 */
	static void positive() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle(100);
	}

	BluetoothAdapter adapter;
	BluetoothDevice hub;

	/** Starts the app on a BLE phone with the stored hub, which the phone's scan hears and connects. */
	DataScreen withHub() throws InterruptedException {
		// The hub answers as a CSC sensor with firmware 4.5.170101.3, which the server's
		// 4.6.170315 outdates.
		adapter = BleSensorTest.blePhone();
		hub = BleSensorTest.answers(adapter, BleSensorTest.HUB, "VC HUB", new BleCscSensor(87, "4.5.170101.3", false));
		// Preferences file "5" holds the stored hub under BLE_HUB_SENSOR, so the app looks for
		// this hub as soon as it starts.
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("5", 0).edit().putString("BLE_HUB_SENSOR", BleSensorTest.HUB).commit();
		DataScreen screen = AppHost.ready();
		// The scan callbacks exist only once the app is ready, so the hub can be heard only after
		// ready().
		seen(adapter, hub);
		return screen;
	}

	/** The phone's scans hear the device. */
	static void seen(BluetoothAdapter adapter, BluetoothDevice device) {
		for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks()) {
			// Each registered scan callback hears the device at -50 dBm with an empty scan record.
			scan.onLeScan(device, -50, new byte[0]);
		}
	}

	/** The hub's newer firmware is offered, and "update now" opens the hub's screen. */
	DataScreen updateNow() throws InterruptedException {
		DataScreen screen = withHub();
		// Waits for the offer of 4.6.170315 for the hub type before pressing "update now".
		until(() -> latestDialogText().contains(screen.getString(R.string.message_sensor_new_firmware_available, "4.6.170315", "BLE_HUB_SENSOR")));
		positive();
		Intent open = null;
		// Drains every started activity and keeps the last one aimed at CscHubActivity, as other
		// activities may have been started first.
		for (Intent i; (i = shadowOf(screen).getNextStartedActivity()) != null;) {
			if (i.getComponent().getClassName().equals(CscHubActivity.class.getName())) {
				open = i;
			}
		}
		Robolectric.buildActivity(CscHubActivity.class, open).setup();
		return screen;
	}

	@Test
	@Config(shadows = ServiceHost.class)
	public void givingUpTheSearchForTheSensorInDfuModeStopsTheScan() throws Exception {
		lookForDfuSensor(updateNow());
		// Counts the scan callbacks while the DFU search runs.
		int scans = shadowOf(adapter).getLeScanCallbacks().size();
		ShadowDialog.getLatestDialog().cancel();
		AppHost.idle(100);
		// Cancelling the search dialog must remove exactly one scan callback.
		assertEquals(scans - 1, shadowOf(adapter).getLeScanCallbacks().size());
	}

	/** The screen offers the update as it opens, downloads the file and asks for the sensor in DFU mode. */
	static void lookForDfuSensor(DataScreen screen) {
		until(() -> latestDialogText().startsWith(screen.getString(R.string.settings_sensor_firmware_title)));
		positive();
		until(() -> latestDialogText().endsWith(screen.getString(R.string.message_sensor_firmware_update_downloaded, "4.6.170315")));
		positive();
		until(() -> latestDialogText().endsWith(screen.getString(R.string.message_sensor_firmware_battery_replaced)));
		positive();
	}

	@Test
	@Config(shadows = ServiceHost.class)
	public void aConnectedHubsNewerFirmwareIsUploadedOverDfuWhenTheUserUpdatesNow() throws Exception {
		DataScreen screen = updateNow();
		lookForDfuSensor(screen);
		// seen still under its name, it isn't in DFU mode yet: the user is asked to retry
		seen(adapter, hub);
		until(() -> latestDialogText().startsWith(screen.getString(R.string.message_sensor_firmware_not_dfu)));
		positive();
		// Under the name "VC DFU" the same device counts as being in DFU mode, and the upload goes
		// ahead.
		shadowOf(hub).setName("VC DFU");
		seen(adapter, hub);
		until(() -> latestDialogText().startsWith(screen.getString(R.string.message_sensor_firmware_update_succeed)));
	}

	@Test
	@Config(shadows = ServiceHost.class)
	public void changingTheSensorTypeFromTheVersionEntryUploadsTheChosenFirmwareAndReturnsToTheSensorsList() throws Exception {
		DataScreen screen = withHub();
		// A long click on the speed field opens the hub's settings screen.
		screen.findViewById(R.id.speedInt).performLongClick();
		CscHubActivity settings = Robolectric.buildActivity(CscHubActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		Preference version = settings.findPreference(settings.getString(R.string.settings_sensor_firmware_version_key));
		// The version entry shows the firmware only once the hub has reported it.
		until(() -> version.getTitle().toString().endsWith("4.5.170101.3"));
		version.getOnPreferenceClickListener().onPreferenceClick(version);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null
				&& ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount() == 2);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		until(() -> latestDialogText().endsWith(screen.getString(R.string.message_sensor_firmware_battery_replaced)));
		positive();
		shadowOf(hub).setName("VC DFU");
		seen(adapter, hub);
		until(() -> latestDialogText().startsWith(screen.getString(R.string.change_sensor_type_done)));
		positive();
		// Once the new type is uploaded, the settings screen opens the sensors list, finishes
		// itself, and removes the stored hub.
		assertEquals(SensorsListActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		assertTrue(settings.isFinishing());
		assertNull("the sensor is forgotten", settings.getSharedPreferences("5", 0).getString("BLE_HUB_SENSOR", null));
	}

	@Test
	public void theManualCheckDownloadsTheNewestOrTellsItIsUpToDateOrMissing() throws Exception {
		DataScreen screen = AppHost.ready();
		final String[] offered = new String[1];
		// The handler records the path of the downloaded file, which arrives as the message's obj.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				offered[0] = (String) msg.obj;
			}
		};
		// Version 4.5.170101 is older, so 4.6.170315 is downloaded, and confirming passes its path
		// to the handler.
		new RequestFirmwareAsyncTask(screen, handler, "00:11:22:33:44:55", "4.5.170101", "BLE_HUB_SENSOR").execute();
		until(() -> latestDialogText().endsWith(screen.getString(R.string.message_sensor_firmware_update_downloaded, "4.6.170315")));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> offered[0] != null);
		File downloaded = new File(LifecycleManager.INSTANCE.getFileManager().getFullFileName("firmware", "4.6.170315"));
		assertEquals(downloaded.getPath(), offered[0]);
		// The served firmware file is 4096 bytes long.
		assertEquals(4096, downloaded.length());

		// Asking with the version already installed gives the up-to-date message. Asking for the
		// seat sensor type gives not-found.
		new RequestFirmwareAsyncTask(screen, handler, "00:11:22:33:44:55", "4.6.170315", "BLE_HUB_SENSOR").execute();
		until(() -> latestDialogText().endsWith(screen.getString(R.string.message_sensor_firmware_up_to_date, "4.6.170315")));
		new RequestFirmwareAsyncTask(screen, handler, "00:11:22:33:44:55", "4.6.170315", "BLE_SEAT_SENSOR").execute();
		until(() -> latestDialogText().endsWith(screen.getString(R.string.message_sensor_firmware_not_found)));
		// The argument "all" asks for every version. The server lists two, and 4.6.170401 is
		// stored as a file.
		new RequestFirmwareAsyncTask(screen, handler, "00:11:22:33:44:55", "4.6.170315", "BLE_HUB_SENSOR").execute("all");
		until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null
				&& ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount() == 2);
		assertTrue(new File(LifecycleManager.INSTANCE.getFileManager().getFullFileName("firmware", "4.6.170401")).isFile());
		// Each firmware request must be logged by the server as made over https.
		for (String r : server.getRequests()) {
			assertTrue(r, !r.contains("/firmware/") || r.startsWith("https "));
		}
	}

	@Test
	public void aClosedDataScreenNoLongerOffersFirmware() throws Exception {
		// The data screen is taken through pause, stop and destroy before the sensor version
		// broadcast arrives.
		DataScreen screen = AppHost.accepted().pause().stop().destroy().get();
		// Clearing the request log leaves only requests made after the screen closed.
		server.getRequests().clear();
		LocalBroadcastManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).sendBroadcast(new Intent(BleProfileService.BROADCAST_SENSOR_VERSION)
				.putExtra(BleProfileService.EXTRA_SENSOR_VERSION, "4.5.170101.3").putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, BleSensorTest.HUB)
				.putExtra(BleProfileService.EXTRA_DEVICE_TYPE, "BLE_HUB_SENSOR"));
		AppHost.idle(100);
		// Real time passes as well as looper time, so work on other threads would have had the
		// chance to reach the server.
		Thread.sleep(1500);
		AppHost.idle(1000);
		assertTrue(server.getRequests().toString(), server.getRequests().isEmpty());
		assertTrue(latestDialogText(), !latestDialogText().contains(screen.getString(R.string.message_sensor_new_firmware_available, "4.6.170315", "BLE_HUB_SENSOR")));
	}
}
