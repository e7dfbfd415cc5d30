/*
 * Connects the app's Bluetooth LE sensor paths to the Bluetooth shadows and drives them with
 * BleCscSensor, BleAngleSensor and BleHeartRateStrap objects. blePhone makes the device report BLE
 * support and an enabled adapter. answers installs a GATT connection interceptor on a device, so
 * each connection the app opens gets the sensor's services and notifiable characteristics and then
 * connects. gatt waits for the first such link to connect. Each test then checks what the app
 * shows and stores: pairing, battery and firmware titles, speed, distance, cadence, angle-based
 * speed, calibration and heart rate.
 */
package com.vc.ble;

import static ac.core.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.function.BiFunction;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ac.core.AppHost;
import ac.core.DataScreen;
import com.vc.ble.csc.CscHubActivity;
import somo.android.layout.ScreenItem;
import somo.android.sensor.CalibrateSensorMagnetic;
import somo.android.sensor.DrawDynamicData;
import somo.android.sensor.SensorPreferences;
import somo.android.sensor.hrm.HrmPreferences;
import somo.common.ApplConfig;
import somo.common.Protocol;
import standin.BleAngleSensor;
import standin.BleCscSensor;
import standin.BleHeartRateStrap;
import vc.core.R;

@RunWith(RobolectricTestRunner.class)
public class BleSensorTest {

	static final String ANGLE = "C0:11:22:33:44:03", STRAP = "00:22:D0:00:00:02";
	public static final String HUB = "C0:11:22:33:44:01", CRANK = "C0:11:22:33:44:02";
	/** An advertisement that lists the CSC service. */
	static final byte[] CSC_RECORD = {3, 0x03, 0x16, 0x18};

	/**
	 * This is the application Robolectric created for the test; its preferences named "5" are read
	 * and seeded directly.
	 */
	final Application app = RuntimeEnvironment.getApplication();

	@After
	public void close() {
		// ServiceHost is reset after every test, including those that do not install it as a
		// shadow.
		ServiceHost.reset();
		AppHost.close();
	}

	public static BluetoothAdapter blePhone() {
		// The app sees a BLE phone only when the package manager reports FEATURE_BLUETOOTH_LE and
		// the default adapter is enabled, so both are set.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		return adapter;
	}

	/** The sensor answers the phone's GATT connections: it accepts the link and shows its services. */
	public static BluetoothDevice answers(BluetoothAdapter adapter, String address, String name, BleCscSensor sensor) {
		// With the identity link the phone's own callback stays in place, so notifications from
		// the sensor go straight to the app.
		return answers(adapter, address, name, sensor.getServices(), sensor.getNotified(), (gatt, phone) -> phone);
	}

	/** As above; the link puts itself between the phone's callback and the radio. */
	static BluetoothDevice answers(BluetoothAdapter adapter, String address, String name, List<BluetoothGattService> services,
			BluetoothGattCharacteristic[] notified, BiFunction<BluetoothGatt, BluetoothGattCallback, BluetoothGattCallback> link) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		// The interceptor runs for each GATT connection the app opens to this device. It makes the
		// services discoverable and allows notification of each listed characteristic, in the
		// order given, before the callback is replaced.
		shadowOf(device).setGattConnectionInterceptor(gatt -> {
			for (BluetoothGattService s : services) {
				shadowOf(gatt).addDiscoverableService(s);
			}
			for (BluetoothGattCharacteristic c : notified) {
				shadowOf(gatt).allowCharacteristicNotification(c);
			}
			// The link function gets the new GATT and the app's callback. Whatever callback it
			// returns then receives every later event, so a wrapper can see or rewrite the
			// traffic.
			shadowOf(gatt).setGattCallback(link.apply(gatt, shadowOf(gatt).getGattCallback()));
			// The connect is posted to the main looper, so it runs only after the interceptor and
			// the app's connect call have returned, once the looper next runs.
			new Handler(Looper.getMainLooper()).post(gatt::connect);
		});
		return device;
	}

	static BluetoothGatt gatt(BluetoothDevice device) {
		// Only the first GATT opened to the device is awaited and returned, so a later
		// reconnection that opens another one is not followed.
		until(() -> !shadowOf(device).getBluetoothGatts().isEmpty() && shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isConnected());
		return shadowOf(device).getBluetoothGatts().get(0);
	}

	static String title(android.preference.PreferenceActivity a, int key) {
		// The title is read as a string, so the checks below can match its end; a missing
		// preference throws here.
		return String.valueOf(a.findPreference(a.getString(key)).getTitle());
	}

	@Test
	@Config(shadows = ServiceHost.class)
	public void aHubFoundByTheScannerIsPairedShowsItsBatteryAndVersionAndUnpairForgetsIt() throws Exception {
		BluetoothAdapter adapter = blePhone();
		// Both sensors are reachable, but only the hub is meant to be listed on the hub screen,
		// even though the scan also hears the crank.
		BluetoothDevice hub = answers(adapter, HUB, "VC HUB", new BleCscSensor(87, "4.5.170101.3", false));
		BluetoothDevice crank = answers(adapter, CRANK, "VC CRANK", new BleCscSensor(50, "4.5.170101.3", false));
		DataScreen screen = AppHost.ready();
		screen.findViewById(R.id.speedInt).performLongClick();
		CscHubActivity settings = Robolectric.buildActivity(CscHubActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		Preference connect = settings.findPreference(settings.getString(R.string.settings_sensor_connect_to));
		// The connect entry's click listener is called directly, which starts a scan; the first
		// registered scan callback then receives both advertisements.
		connect.getOnPreferenceClickListener().onPreferenceClick(connect);
		AppHost.idle(100);
		BluetoothAdapter.LeScanCallback scan = (BluetoothAdapter.LeScanCallback) shadowOf(adapter).getLeScanCallbacks().toArray()[0];
		scan.onLeScan(crank, -60, CSC_RECORD);
		scan.onLeScan(hub, -50, CSC_RECORD);
		AppHost.idle(100);
		AlertDialog scanner = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("the hub screen lists hubs only", 1, scanner.getListView().getAdapter().getCount());
		shadowOf(scanner).clickOnItem(0);

		// Once the hub is paired, the app reads its battery level, 87, and its firmware version,
		// and puts them in the titles. The device name goes into the connect title and the address
		// is stored under BLE_HUB_SENSOR.
		until(() -> title(settings, R.string.settings_sensor_battery).endsWith("87%")
				&& title(settings, R.string.settings_sensor_firmware_version_key).endsWith("4.5.170101.3"));
		assertTrue(title(settings, R.string.settings_sensor_connect_to).endsWith("VC HUB"));
		assertEquals(settings.getString(R.string.profile) + ": CSC ", title(settings, R.string.settings_sensor_firmware_profile));
		assertEquals(HUB, app.getSharedPreferences("5", 0).getString("BLE_HUB_SENSOR", null));
		Preference rate = settings.findPreference(settings.getString(R.string.csc_hub_sensor_rate));
		// This hub was built with false as its third argument, which the assertion message ties to
		// the missing REV profile, so the rate stays disabled at 1.
		assertFalse("without the REV profile the rate is the first and stays", rate.isEnabled());
		assertEquals(1, ApplConfig.getHubSensorRate());

		Preference unpair = settings.findPreference(settings.getString(R.string.settings_sensor_unpair));
		// Unpairing removes the stored address, puts the connect title back to the find-sensor
		// text and enables the rate again.
		unpair.getOnPreferenceClickListener().onPreferenceClick(unpair);
		until(() -> title(settings, R.string.settings_sensor_connect_to).equals(settings.getString(R.string.find_sensor)));
		assertNull(app.getSharedPreferences("5", 0).getString("BLE_HUB_SENSOR", null));
		assertTrue(rate.isEnabled());
		// unlicensed, a tap leaves the rate list shut; the averaging applies to the speed
		rate.performClick(settings.getPreferenceScreen());
		assertNull(((android.preference.ListPreference) rate).getDialog());
		Preference averaging = settings.findPreference(settings.getString(R.string.settings_sensor_averaging_points));
		// The averaging listener accepts 5 and sets Protocol's average speed interval. The value
		// is set back to 3 afterwards, because Protocol holds it statically.
		assertTrue(averaging.getOnPreferenceChangeListener().onPreferenceChange(averaging, "5"));
		assertEquals(5, Protocol.getAverageSpeedInterval());
		Protocol.setAverageSpeedInterval(3);
		// The hub's first GATT link must be closed once it is unpaired.
		assertTrue("the link is closed", shadowOf(shadowOf(hub).getBluetoothGatts().get(0)).isClosed());
	}

	@Test
	@Config(shadows = ServiceHost.class)
	public void theStoredHubAndCrankReconnectAtStartAndTheirMeasurementsShowSpeedDistanceAndCadence() throws Exception {
		BluetoothAdapter adapter = blePhone();
		BleCscSensor hubSensor = new BleCscSensor(87, "4.5.170101.3", true), crankSensor = new BleCscSensor(60, "4.5.170101.3", false);
		BluetoothDevice hub = answers(adapter, HUB, "VC HUB", hubSensor);
		BluetoothDevice crank = answers(adapter, CRANK, "VC CRANK", crankSensor);
		// Both addresses are stored before the data screen is built, so the app looks for them
		// while it starts.
		app.getSharedPreferences("5", 0).edit().putString("BLE_HUB_SENSOR", HUB).putString("BLE_CRANK_SENSOR", CRANK).commit();
		DataScreen screen = AppHost.ready();
		TextView speed = screen.findViewById(R.id.speedInt);
		assertEquals("dashes while no hub is connected", "--", speed.getText().toString());

		// the phone's own scan for its stored sensors hears them
		BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
		scan.onLeScan(hub, -50, CSC_RECORD);
		scan.onLeScan(crank, -50, CSC_RECORD);
		BluetoothGatt hubLink = gatt(hub), crankLink = gatt(crank);
		screen.findViewById(R.id.button_start_stop).performClick();
		// Pressing start makes the hub, built with true here, take the rate from ApplConfig.
		assertEquals("the REV hub takes its rate", ApplConfig.getHubSensorRate(), hubSensor.getRate());
		// 4 turns of the 2095 mm wheel a second make 30.2 km/h; a crank turn in 768/1024 s is 80 rpm
		for (int i = 0; i < 6; i++) {
			// Over six samples the wheel count rises by 4 and the crank count by 1 per step, at
			// the times given. settle runs after each pair, so every notification is handled
			// before the next one.
			hubSensor.revolutions(hubLink, shadowOf(hubLink).getGattCallback(), 100 + 4 * i, 0, 72, 1000 * i);
			crankSensor.crank(crankLink, shadowOf(crankLink).getGattCallback(), 10 + i, 768 * i);
			AppHost.settle();
		}
		// 4 × 2.095 m × 3.6 ≈ 30.17 km/h, which shows as 30 and 2. Five steps of 4 turns each
		// cover 20 × 2.095 m = 41.9 m.
		until(() -> "30".equals(speed.getText().toString()));
		assertEquals("2", ((TextView) screen.findViewById(R.id.speedFrac)).getText().toString());
		assertEquals("80", ((TextView) screen.findViewById(R.id.line2left)).getText().toString());
		assertEquals("connected colour", ScreenItem.COLOR_STYLE_NORMAL, speed.getCurrentTextColor());
		assertEquals("metres", 41.9, Protocol.getDistance(), 0.1);
	}

	@Test
	public void theStoredAngleSensorConnectsOverGattAndItsAnglePacketsGiveTheSpeed() throws Exception {
		BluetoothAdapter adapter = blePhone();
		BleAngleSensor sensor = new BleAngleSensor();
		answers(adapter, ANGLE, "VC ANGLE", List.of(sensor.getService()), sensor.getNotified(), sensor::link);
		// The stored address and name make AppHost.accepted start ConnectBLESensor, which the test
		// builds from the intent the data screen sent.
		app.getSharedPreferences("5", 0).edit().putString("sensor_address", ANGLE).putString("sensor_name", "VC ANGLE").commit();
		ActivityController<DataScreen> controller = AppHost.accepted();
		Intent connecting = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(ConnectBLESensor.class.getName(), connecting.getComponent().getClassName());
		// The data screen is paused while the connect screen runs, as when that screen is on top.
		// Its result is passed back before the data screen resumes.
		controller.pause();
		Activity connect = Robolectric.buildActivity(ConnectBLESensor.class, connecting).setup().get();
		until(connect::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(connect).getResultCode());
		shadowOf(controller.get()).receiveResult(connecting, Activity.RESULT_OK, shadowOf(connect).getResultIntent());
		controller.resume();

		sensor.ride(5);
		// The expected speed is wheel factor × 5 × π mm per second, converted to km/h. For
		// example, a factor of 700 gives 2199 mm × 5 = 11.0 m/s, about 39.6 km/h. The check allows
		// 0.5 either way.
		float kmh = ApplConfig.getWheelFactor() * 5 * (float) Math.PI / 1000 * 3.6f;
		until(() -> Math.abs(Protocol.getAveragedSpeed() - kmh) < 0.5f);

		// its commands reach the screens: the magnetic calibration offered after connecting, then the sensor's settings
		assertTrue(AppHost.latestDialogText().startsWith(app.getString(R.string.magnetic_calibration)));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Accepting the calibration offer starts CalibrateSensorMagnetic for a result; that screen
		// is then built from its intent.
		AppHost.idle(1000);
		Intent calibrate = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		CalibrateSensorMagnetic m = Robolectric.buildActivity(CalibrateSensorMagnetic.class, calibrate).setup().get();
		// The sensitivity 4 shown on the calibration screen comes from the sensor over GATT.
		until(() -> "4".equals(((TextView) m.findViewById(R.id.sensitivity_text)).getText().toString()));
		m.findViewById(R.id.button_calibrate_magnetic).performClick();
		// the share of the sensor's table, as over the serial link
		String complete = m.getString(R.string.message_sensor_calibrate_magnetic_complete) + " 83%";
		until(() -> AppHost.latestDialogText().endsWith(complete));
		shadowOf(m).clearNextStartedActivities(); // the screens started so far, so that the chart's start is the one awaited
		m.findViewById(R.id.button_draw_magnetic_table).performClick();
		// Drawing the table first fills Protocol's X table with BleAngleSensor.STEPS points and
		// then starts DrawDynamicData.
		until(() -> Protocol.getTableX().size() == BleAngleSensor.STEPS);
		until(() -> shadowOf(m).peekNextStartedActivity() != null);
		assertEquals(DrawDynamicData.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());

		SensorPreferences p = Robolectric.buildActivity(SensorPreferences.class).setup().get();
		// A new SensorPreferences screen asks the connected sensor for its firmware, and the
		// summary ends with the version it reports.
		until(() -> String.valueOf(p.findPreference(p.getString(R.string.settings_sensor_firmware_version_key)).getSummary()).endsWith("VC-A 2.0"));
	}

	@Test
	public void onAPhoneWithBleTheStoredStrapConnectsOverGattAndItsHeartRateIsShown() throws Exception {
		BluetoothAdapter adapter = blePhone();
		app.getSharedPreferences("5", 0).edit().putString(HrmPreferences.PREFERENCE_ADDRESS, STRAP).commit();
		DataScreen screen = AppHost.ready();

		// The strap's stored address is what the find entry connects to, through
		// ConnectBLEHrmSensor started for a result.
		HrmPreferences hrm = Robolectric.buildActivity(HrmPreferences.class).setup().get();
		Preference connect = hrm.getPreferenceScreen().findPreference(hrm.getString(R.string.settings_hrm_find));
		connect.getOnPreferenceClickListener().onPreferenceClick(connect);
		Intent intent = shadowOf(hrm).getNextStartedActivityForResult().intent;
		assertEquals(ConnectBLEHrmSensor.class.getName(), intent.getComponent().getClassName());
		Activity c = Robolectric.buildActivity(ConnectBLEHrmSensor.class, intent).setup().get();

		// the strap answers the phone's GATT client
		BluetoothDevice device = adapter.getRemoteDevice(STRAP);
		// No interceptor is installed for the strap, so the test waits for the app's GATT, adds
		// the strap's service and notifiable measurement, and then reports the connection itself.
		until(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
		BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
		BleHeartRateStrap strap = new BleHeartRateStrap();
		BluetoothGattService service = strap.getService();
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).allowCharacteristicNotification(strap.getMeasurement());
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		until(c::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());

		// A measurement of 137 sent through the app's callback appears in the heart-rate field of
		// the data screen.
		strap.notify(gatt, shadowOf(gatt).getGattCallback(), 137);
		until(() -> "137".equals(((TextView) screen.findViewById(R.id.line3left)).getText().toString()));
	}
}
