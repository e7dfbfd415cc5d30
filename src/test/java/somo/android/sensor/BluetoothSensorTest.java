/*
 * Drives the app's Bluetooth sensor screens under Robolectric with shadow sockets. The tests start
 * the data screen with a stored sensor and build each activity the app starts from the intent it
 * recorded. They talk to the app through the socket's input feeder and output sink, wrapped by
 * SpeedSensor and HeartRateStrap. connecting() and back() replay the system's start-for-result
 * round trip between the data screen and ConnectVCSensor, and connected() chains them with
 * device() into a live link. Private connector fields are read by reflection to reach their
 * sockets. Two socket shadows make connect fail at once or hang until closed.
 */
package somo.android.sensor;

import static ac.core.AppHost.idle;
import static ac.core.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import ac.core.AppHost;
import ac.core.LifecycleManager;
import ac.core.RealDialogs;
import ac.core.SettingsTest;
import ac.core.DataScreen;
import somo.common.ApplConfig;
import somo.common.Protocol;
import somo.android.sensor.hrm.ConnectHrmSensor;
import somo.android.sensor.hrm.HrmConnector;
import somo.android.sensor.hrm.HrmPreferences;
import somo.android.sensor.metawatch.MetawatchManager;
import somo.android.sensor.metawatch.MetawatchPreferences;
import org.metawatch.manager.MetaWatchService;
import somo.android.settings.WheelSizeActivity;
import standin.HeartRateStrap;
import standin.SpeedSensor;
import vc.core.R;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSensorTest {

	/**
	 * Stored as the sensor's address, and reused for the scanned device that is not the strap.
	 */
	static final String ADDRESS = "00:11:22:33:44:55";

	@After
	public void close() {
		AppHost.close();
	}

	/** The sensor on the other end of the socket the app connected. */
	static SpeedSensor device() throws Exception {
		// ConnectSensor.CONNECTION is set once the app opens a connection. Its socket's feeder is
		// what the app reads and its sink is what the app writes, so SpeedSensor answers from the
		// sensor's side.
		until(() -> ConnectSensor.CONNECTION != null);
		BluetoothSocket socket = socketOf(ConnectSensor.CONNECTION);
		// Kept static so a test can close it later and the app sees its input stream end.
		link = shadowOf(socket).getInputStreamFeeder();
		return new SpeedSensor(shadowOf(socket).getOutputStreamSink(), link);
	}

	private SpeedSensor sensor;
	private static java.io.OutputStream link;

	/**
	 * The data screen, the connect screen and the intent between them are kept so back() can hand
	 * the result over and a test can destroy the connect screen.
	 */
	private ActivityController<DataScreen> controller;
	private ActivityController<ConnectVCSensor> connectController;
	private Intent connectIntent;

	ConnectVCSensor connecting() {
		return connecting(true);
	}

	/** Starts the app with a stored sensor, accepts the terms and opens the connect screen the app starts. */
	ConnectVCSensor connecting(boolean bluetoothOn) {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
		// Stored in preferences file 5 before start, so the data screen finds a sensor and starts
		// the connect screen at once.
		RuntimeEnvironment.getApplication().getSharedPreferences("5", 0).edit().putString("sensor_address", ADDRESS).putString("sensor_name", "VeloCom 1").commit();
		controller = AppHost.accepted();
		connectIntent = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(ConnectVCSensor.class.getName(), connectIntent.getComponent().getClassName());
		// Paused as the system would pause it when the connect screen covers it. Robolectric only
		// records the started intent, so the connect screen is built here from that intent.
		controller.pause();
		connectController = Robolectric.buildActivity(ConnectVCSensor.class, connectIntent).setup();
		return connectController.get();
	}

	/** Hands the connect screen's result back to the data screen, as the system does. */
	DataScreen back(Activity connect) {
		// The result reaches the data screen before it resumes, which is the order the system
		// keeps.
		shadowOf(controller.get()).receiveResult(connectIntent, shadowOf(connect).getResultCode(), shadowOf(connect).getResultIntent());
		controller.resume();
		return controller.get();
	}

	/** Starts the app with a stored sensor and lets it connect; the device answers at the socket. */
	DataScreen connected() throws Exception {
		Activity connect = connecting();
		sensor = device();
		// The connect screen finishes itself once the device answers, and its result must be OK.
		until(() -> connect.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(connect).getResultCode());
		DataScreen screen = back(connect);
		sensor.ride(5, 80);
		return screen;
	}

	@Test
	public void theStoredSensorConnectsAtStartAndItsSpeedIsShown() throws Exception {
		DataScreen screen = connected();
		assertEquals(screen.getString(R.string.message_sensor_connected), ShadowToast.getTextOfLatestToast());
		// Connecting also offers the magnetic calibration in a dialog, whose text begins with that
		// title.
		assertTrue(AppHost.latestDialogText().startsWith(screen.getString(R.string.magnetic_calibration)));
		assertEquals("VeloCom 1", screen.getSharedPreferences("5", 0).getString("sensor_name", null));

		// the wheel turns 5 times a second: the speed from the wheel factor reaches the ride's values
		sensor.ride(5, 80);
		// round(factor × π) is what calibration stores as the perimeter, so factor × π / 1000 is
		// the perimeter in thousandths. Times 5 turns a second gives units per second, and × 3.6
		// converts to km/h. A factor of 700 gives 2.199 × 5 × 3.6 ≈ 39.6.
		float kmh = ApplConfig.getWheelFactor() * 5 * (float) Math.PI / 1000 * 3.6f;
		until(() -> Math.abs(Protocol.getAveragedSpeed() - kmh) < 0.5f);
		assertTrue(LifecycleManager.INSTANCE.getSensorListener().isConnected());

		// the link is lost: the app tells and connects again
		android.app.Application app = RuntimeEnvironment.getApplication();
		// Cleared first, so the only activity seen is the connect screen started by the loss.
		shadowOf(app).clearNextStartedActivities();
		// Closing the feeder ends the app's input stream, which the app takes as a lost link.
		link.close();
		until(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(ConnectVCSensor.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		idle(100);
		assertEquals(app.getString(R.string.message_sensor_disconnected), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withBluetoothOffTheSensorConnectsOnceTheUserTurnsItOn() throws Exception {
		ConnectVCSensor connect = connecting(false);
		// With Bluetooth off, the connect screen asks the system to enable it. The adapter is
		// turned on before the OK result is handed back, as the system would do.
		org.robolectric.shadows.ShadowActivity.IntentForResult ask = shadowOf(connect).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(connect).receiveResult(ask.intent, Activity.RESULT_OK, null);
		sensor = device();
		until(() -> connect.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(connect).getResultCode());
	}

	@Test
	public void sensorSettingsShowTheDeviceAndApplyTheirEntries() throws Exception {
		DataScreen screen = connected();
		Intent open = new Intent().setClassName(screen, SensorPreferences.class.getName());
		SensorPreferences p = Robolectric.buildActivity(SensorPreferences.class, open).setup().get();
		// Waits until the sensor's firmware version has been read and the latest dialog is no
		// longer a title|message one, the form the retry checks below compare against.
		until(() -> ApplConfig.getFirmwareVersion() != null && !AppHost.latestDialogText().contains("|"));
		assertTrue(pref(p, R.string.settings_sensor_firmware_version_key).getSummary().toString().endsWith("VC-S 1.4"));
		assertEquals(screen.getString(R.string.settings_sensor_disconnect_title) + " VeloCom 1", pref(p, R.string.settings_sensor_connect_to).getTitle());

		// SettingsTest.enter returns whether the preference accepted the value: 20 is taken and
		// applied, while 200 is refused.
		assertTrue(change(p, R.string.settings_sensor_earth_fix_rate, "20"));
		assertEquals(20, ApplConfig.getEarthFieldCorrectionRate());
		assertFalse(change(p, R.string.settings_sensor_earth_fix_rate, "200"));
		// Turning on advanced averaging enables the cutoff factor, and turning the protocol
		// setting off clears Protocol.PROTOCOL_STREAMING.
		assertTrue(change(p, R.string.settings_sensor_averaging_advanced, true));
		assertTrue(pref(p, R.string.settings_sensor_cutoff_factor).isEnabled());
		assertTrue(change(p, R.string.settings_sensor_protocol, false));
		assertFalse(Protocol.PROTOCOL_STREAMING);
		// An empty averaging-points entry is refused, and a toast explains why.
		assertFalse(change(p, R.string.settings_sensor_averaging_points, ""));
		assertEquals(p.getString(R.string.message_sensor_averaging_points_incorrect), ShadowToast.getTextOfLatestToast());

		// unlicensed, the sensor's rate is refused
		Preference rate = pref(p, R.string.settings_sensor_rate);
		// The click listener refuses the rate. After the looper runs, the preferences fragment is
		// still present, so no other screen replaced it.
		assertFalse(rate.getOnPreferenceClickListener().onPreferenceClick(rate));
		idle(100);
		assertTrue(p.getFragmentManager().findFragmentByTag("SensorPreferences") != null);
	}

	@Test
	public void theFirmwareScreenConnectsTheBootloaderAndReconnectsTheSensorOnLeaving() throws Exception {
		DataScreen screen = connected();
		SensorPreferences p = Robolectric.buildActivity(SensorPreferences.class, new Intent().setClassName(screen, SensorPreferences.class.getName())).setup().get();
		Preference firmware = pref(p, R.string.settings_sensor_firmware_version_key);
		// The click records a start of FirmwarePreferences, which is then built from that intent.
		firmware.getOnPreferenceClickListener().onPreferenceClick(firmware);
		ActivityController<FirmwarePreferences> fc = Robolectric.buildActivity(FirmwarePreferences.class, shadowOf(p).getNextStartedActivity()).setup();
		FirmwarePreferences f = fc.get();
		// The sensor is disconnected and the test waits for the listener to report it before the
		// update is started.
		f.findViewById(R.id.button_disconnect_sensor).performClick();
		until(() -> !LifecycleManager.INSTANCE.getSensorListener().isConnected());

		f.findViewById(R.id.button_update_firmware).performClick();
		Intent intent = shadowOf(f).getNextStartedActivityForResult().intent;
		// The bootloader connect screen is built from the intent started for result and finishes
		// with OK.
		Activity boot = Robolectric.buildActivity(ConnectVCSensorBootloader.class, intent).setup().get();
		until(boot::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(boot).getResultCode());

		// Tearing down the firmware screen starts ConnectVCSensor, which reconnects the sensor.
		fc.pause().stop().destroy();
		assertEquals(ConnectVCSensor.class.getName(), shadowOf(f).getNextStartedActivity().getComponent().getClassName());
	}

	static Preference pref(SensorPreferences p, int key) {
		return p.getPreferenceScreen().findPreference(p.getString(key));
	}

	static boolean change(SensorPreferences p, int key, Object value) {
		return SettingsTest.enter(pref(p, key), value);
	}

	/** The socket a connector proxy of the app holds. */
	static BluetoothSocket socketOf(Object proxy) throws Exception {
		// mSocket is private in the connector proxy. Both CONNECTION and the heart-rate thread's
		// mmConnector are such proxies.
		java.lang.reflect.Field f = BluetoothSensorConnector.BluetoothConnectorProxy.class.getDeclaredField("mSocket");
		f.setAccessible(true);
		return (BluetoothSocket) f.get(proxy);
	}

	@Test
	public void aStrapFoundByTheScanConnectsAndItsHeartRateIsShown() throws Exception {
		DataScreen screen = AppHost.ready();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(false);
		HrmPreferences hrm = Robolectric.buildActivity(HrmPreferences.class).setup().get();
		Preference find = hrm.getPreferenceScreen().findPreference(hrm.getString(R.string.settings_hrm_find));
		find.getOnPreferenceClickListener().onPreferenceClick(find);
		Intent findIntent = shadowOf(hrm).getNextStartedActivityForResult().intent;
		FindSensor f = Robolectric.buildActivity(FindSensor.class, findIntent).setup().get();
		// Bluetooth was off: turned on, the scan runs
		Intent ask = shadowOf(f).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
		shadowOf(adapter).setEnabled(true);
		shadowOf(f).receiveResult(ask, Activity.RESULT_OK, null);
		// Once Bluetooth is enabled, FindSensor starts a low-energy scan at once, so exactly one
		// scan callback is registered.
		assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
		// a scan ends after a while, and the scan button can be used again
		Button scan = f.findViewById(R.id.button_scan);
		scan.performClick();
		assertFalse(scan.isEnabled());
		// 11 s of looper time passes the scan's end: the button is enabled again and the callback
		// is removed.
		idle(11000);
		assertTrue(scan.isEnabled());
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		scan.performClick();
		// Both devices are reported to the second scan's callback. The sensor-named one uses
		// ADDRESS and the strap uses its own address.
		for (String name : new String[] {"VeloCom 2", "HXM 1"}) {
			BluetoothDevice d = adapter.getRemoteDevice(name.startsWith("HXM") ? "00:22:D0:00:00:01" : ADDRESS);
			shadowOf(d).setName(name);
			shadowOf(adapter).getSingleLeScanCallback().onLeScan(d, -60, new byte[0]);
		}
		idle(100);
		ListView found = f.findViewById(R.id.new_devices);
		assertEquals("only the strap is offered", 1, found.getAdapter().getCount());
		// Picking the strap starts ConnectHrmSensor for result. Its result goes back to
		// FindSensor, which finishes, and FindSensor's OK goes back to the heart-rate settings,
		// which store the strap's address.
		found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
		Intent intent = shadowOf(f).getNextStartedActivityForResult().intent;
		assertEquals(ConnectHrmSensor.class.getName(), intent.getComponent().getClassName());
		Activity connect = Robolectric.buildActivity(ConnectHrmSensor.class, intent).setup().get();
		until(connect::isFinishing);
		shadowOf(f).receiveResult(intent, shadowOf(connect).getResultCode(), null);
		assertTrue(f.isFinishing());
		shadowOf(hrm).receiveResult(findIntent, Activity.RESULT_OK, null);
		assertEquals("00:22:D0:00:00:01", screen.getSharedPreferences("5", 0).getString(HrmPreferences.PREFERENCE_ADDRESS, null));

		// The connector's connected thread and that thread's mmConnector are read by reflection to
		// reach the strap's socket.
		java.lang.reflect.Field t = HrmConnector.class.getDeclaredField("mConnectedThread");
		t.setAccessible(true);
		Object thread = t.get(LifecycleManager.INSTANCE.getHrmListener());
		java.lang.reflect.Field c = thread.getClass().getDeclaredField("mmConnector");
		c.setAccessible(true);
		java.io.OutputStream feeder = shadowOf(socketOf(c.get(thread))).getInputStreamFeeder();
		HeartRateStrap strap = new HeartRateStrap(feeder);
		// The 151 sent by the strap appears on the data screen's line3left field.
		strap.send(151);
		until(() -> "151".equals(((TextView) screen.findViewById(R.id.line3left)).getText().toString()));

		// the strap's stream ends: after 15 s the app connects it again
		HrmConnector listener = LifecycleManager.INSTANCE.getHrmListener();
		// Closing the feeder ends the strap's stream. The real sleep lets the reading thread see
		// the end, and 16 s of looper time passes the 15 s wait before a reconnect.
		feeder.close();
		Thread.sleep(300);
		idle(16000);
		// Reconnected here means a new connected thread whose listener reports isConnected.
		until(() -> {
			try {
				return t.get(listener) != thread && listener.isConnected();
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
		// disconnected from its settings, it stays so (the closed socket's stream ends, as on the phone)
		Object again = t.get(listener);
		// Clicking find again while connected disconnects the strap. Its stream is then ended, as
		// a closed socket's would be.
		find.getOnPreferenceClickListener().onPreferenceClick(find);
		shadowOf(socketOf(c.get(again))).getInputStreamFeeder().close();
		Thread.sleep(300);
		idle(16000);
		Thread.sleep(300);
		idle(100);
		// After more than 15 s the thread is the same and the strap is still not connected, so a
		// disconnect made from the settings is not reconnected.
		assertTrue(t.get(listener) == again);
		assertFalse(listener.isConnected());
	}

	@Test
	public void theStoredWatchConnectsAtStartAndShowsTheRide() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("5", 0).edit().putString(MetawatchPreferences.PREFERENCE_ADDRESS, "00:11:22:33:44:66").commit();
		DataScreen screen = AppHost.ready();
		Intent service;
		// The app starts several services at start, and the loop skips ahead to the watch
		// service's intent.
		do {
			service = shadowOf(app).getNextStartedService();
		} while (!service.getComponent().getClassName().equals(MetaWatchService.class.getName()));
		// Robolectric only records the service start, so the service is created and started here.
		Robolectric.buildService(MetaWatchService.class, service).create().startCommand(0, 1);
		screen.findViewById(R.id.button_start_stop).performClick();
		idle(100);
		Thread.sleep(100);
		// Start opens lap 1, so one Lap press makes the watch show Lap 2.
		screen.findViewById(R.id.button_lap).performClick();
		until(() -> String.valueOf(org.metawatch.manager.Protocol.getShownText()).endsWith("Lap 2"));

		MetawatchPreferences watch = Robolectric.buildActivity(MetawatchPreferences.class).setup().get();
		Button connect = watch.findViewById(R.id.settings_metawatch_connect_to);
		// While connected, the watch settings button offers disconnect. One click disconnects the
		// watch and switches the label back to connect.
		assertEquals(watch.getString(R.string.settings_metawatch_disconnect_title), connect.getText());
		connect.performClick();
		assertFalse(MetawatchManager.INSTANCE.isConnected());
		assertEquals(watch.getString(R.string.settings_metawatch_connect_to_title), connect.getText());
	}

	@Test
	public void aRollOutOfTheSetDistanceGivesTheWheelFactor() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		// The sensor rate 100 is stored before the app starts and connects.
		app.getSharedPreferences("5", 0).edit().putString(app.getString(R.string.settings_sensor_rate), "100").commit();
		DataScreen screen = connected();
		// A long click on the distance field opens the wheel size screen.
		screen.findViewById(R.id.distance).performLongClick();
		Activity wheel = Robolectric.buildActivity(WheelSizeActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		Preference calibrate = ((PreferenceFragment) wheel.getFragmentManager().findFragmentById(android.R.id.content))
				.findPreference(wheel.getString(R.string.settings_sensor_calibrate));
		calibrate.getOnPreferenceClickListener().onPreferenceClick(calibrate);
		Intent intent = shadowOf(wheel).getNextStartedActivityForResult().intent;
		CalibrateSensor c = Robolectric.buildActivity(CalibrateSensor.class, intent).setup().get();
		// the sensor's magnetic table is read first
		until(() -> Protocol.getTableLength() == SpeedSensor.STEPS);

		Preference distance = c.getPreferenceScreen().findPreference(c.getString(R.string.settings_sensor_calibration_distance));
		// A 5 m calibration distance is refused and 10 m is accepted.
		assertFalse(distance.getOnPreferenceChangeListener().onPreferenceChange(distance, "5"));
		assertTrue(distance.getOnPreferenceChangeListener().onPreferenceChange(distance, "10"));
		Preference action = c.getPreferenceScreen().findPreference(c.getString(R.string.settings_sensor_calibrate_action));
		action.getOnPreferenceClickListener().onPreferenceClick(action);
		sensor.ride(5, 0);
		Thread.sleep(900);
		// about 8 turns of 10 m: a wheel of about 700
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		until(() -> ApplConfig.getWheelFactor() != 667);
		int factor = ApplConfig.getWheelFactor();
		// The stored perimeter is round(factor × π), so a factor of 700 stores 2199.
		assertTrue("factor " + factor, factor > 400 && factor <= 1000);
		assertEquals(String.valueOf(Math.round(factor * Math.PI)), c.getSharedPreferences("5", 0).getString(c.getString(R.string.settings_sensor_perimeter), null));
		idle(100);
		// The completion toast ends with the factor found.
		assertEquals(c.getString(R.string.message_sensor_calibration_complete) + " " + factor, ShadowToast.getTextOfLatestToast());

		// a wheel size picked from the list reaches the sensor
		Preference size = ((PreferenceFragment) wheel.getFragmentManager().findFragmentById(android.R.id.content))
				.findPreference(wheel.getString(R.string.settings_sensor_wheel_size));
		// 2326 / π ≈ 740.4 gives a factor of 740, which reaches the sensor and is read back from
		// its side.
		assertTrue(SettingsTest.enter(size, "2326"));
		until(() -> sensor.getWheelFactor() == 740);
	}

	@Test
	public void theMagneticCalibrationOfferedAfterConnectingRecordsTheTable() throws Exception {
		DataScreen screen = connected();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(1000);
		// The positive button of the calibration dialog offered after connecting starts
		// CalibrateSensorMagnetic for result.
		Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
		CalibrateSensorMagnetic m = Robolectric.buildActivity(CalibrateSensorMagnetic.class, intent).setup().get();
		// Waits for the sensitivity the sensor reports, 4 here, before calibrating.
		until(() -> "4".equals(((TextView) m.findViewById(R.id.sensitivity_text)).getText().toString()));
		m.findViewById(R.id.button_calibrate_magnetic).performClick();
		String complete = m.getString(R.string.message_sensor_calibrate_magnetic_complete) + " 83%";
		until(() -> AppHost.latestDialogText().endsWith(complete));
		// After calibration the X table holds one value for each of the sensor's STEPS.
		assertEquals(SpeedSensor.STEPS, Protocol.getTableX().size());

		m.findViewById(R.id.button_draw_magnetic_table).performClick();
		Intent draw = shadowOf(m).getNextStartedActivity();
		assertEquals(DrawDynamicData.class.getName(), draw.getComponent().getClassName());
		// the chart of all three axes, one step down from the first
		DrawDynamicData d = Robolectric.buildActivity(DrawDynamicData.class, draw).setup().get();
		// field_less starts another chart screen, which is built as well so its setup runs.
		d.findViewById(R.id.field_less).performClick();
		Robolectric.buildActivity(DrawDynamicData.class, shadowOf(d).getNextStartedActivity()).setup();

		// left during a calibration, the screen shows nothing more
		ActivityController<CalibrateSensorMagnetic> left = Robolectric.buildActivity(CalibrateSensorMagnetic.class, intent).setup();
		until(() -> "4".equals(((TextView) left.get().findViewById(R.id.sensitivity_text)).getText().toString()));
		left.get().findViewById(R.id.button_calibrate_magnetic).performClick();
		left.pause().stop().destroy();
		idle(1000);
		String failed = m.getString(R.string.message_sensor_calibrate_magnetic_failed_timeout);
		assertFalse(AppHost.latestDialogText(), AppHost.latestDialogText().contains(failed));
	}

	/** The socket of a device that doesn't answer: its connect times out. */
	@Implements(BluetoothSocket.class)
	public static class UnansweredSocket extends ShadowBluetoothSocket {
		@Implementation
		@Override
		protected void connect() throws IOException {
			// Every connect fails at once.
			throw new IOException("page timeout");
		}
	}

	/** The socket of a device slow to answer: its connect waits until the socket is closed. */
	@Implements(BluetoothSocket.class)
	public static class SlowSocket extends ShadowBluetoothSocket {
		/**
		 * Read by the connecting thread and set by close() on another thread, hence volatile.
		 * Being static it outlives each test, so the test that uses it resets it first.
		 */
		static volatile boolean closed;

		@Implementation
		@Override
		protected void connect() throws IOException {
			// Polls every 10 ms, so connect gives up within about 10 ms of close().
			while (!closed) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
			throw new IOException("closed");
		}

		@Implementation
		@Override
		protected void close() throws IOException {
			closed = true;
			super.close();
		}
	}

	@Test
	@Config(shadows = SlowSocket.class)
	public void leavingTheConnectScreenWhileConnectingStopsTheAttempt() throws Exception {
		SlowSocket.closed = false;
		connecting();
		Thread.sleep(200);
		// Destroying the connect screen while connect hangs has to close the socket, which is what
		// ends the wait.
		connectController.pause().stop().destroy();
		until(() -> SlowSocket.closed);
	}

	@Test
	@Config(shadows = {UnansweredSocket.class, RealDialogs.class})
	public void aSensorThatDoesNotAnswerIsRetriedThenLeftForGps() throws Exception {
		// With every connect failing, the first failure retries without asking and the second
		// shows the retry dialog. Only one progress dialog is showing at that point.
		ConnectVCSensor connect = connecting();
		// the first failure reconnects silently, the second asks
		String retry = connect.getString(R.string.message_sensor_retry_connect_title) + "|" + connect.getString(R.string.message_sensor_retry_connect_text);
		until(() -> AppHost.latestDialogText().equals(retry));
		assertEquals("one connecting dialog", 1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof android.app.ProgressDialog && d.isShowing()).count());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String again = connect.getString(R.string.message_sensor_retry_connect_title) + "|" + connect.getString(R.string.message_sensor_retry_connect2_text);
		// Positive retries, and after the next failure the second retry text is shown. Negative
		// then gives up.
		until(() -> AppHost.latestDialogText().equals(again));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(100);
		// Giving up finishes the connect screen, and once its result is handed back the data
		// screen's speed source is 2.
		assertTrue(connect.isFinishing());
		back(connect);
		assertEquals(2, ApplConfig.getSpeedSource());
	}
}
