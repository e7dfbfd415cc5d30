/*
 * Robolectric tests of the app's coach link against a real localnetwork Server in this JVM, with
 * an FTP receiver from CoachReceiver for the uploaded logs. The Coach handler collects connected
 * athletes and received lines in copy-on-write lists, which the test reads through until() while
 * other threads append. The first test drives a ride with group messages (START, LAP, STOP,
 * COMMENT, the SYNC variants, RESET) and checks both Protocol's static state and the lines that
 * come back. The second drives the CoachPreferences and ConnectCoach screens. Server.TCP_PORT is
 * static and must be set before each new Server.
 */
package somo.android.coach;

import static ac.core.AppHost.until;
import static ac.core.SettingsTest.enter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.app.Application;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import android.support.v4.content.LocalBroadcastManager;

import com.veldetor.localnetwork.BasicConnectionHandler;
import com.veldetor.localnetwork.Connection;
import com.veldetor.localnetwork.PacketParser;
import com.veldetor.localnetwork.server.ConnectionManager;
import com.veldetor.localnetwork.server.Server;

import ac.core.AppHost;
import ac.core.LifecycleManager;
import ac.core.RealDialogs;
import somo.common.Protocol;
import somo.common.data.DataLogItem;
import standin.CoachReceiver;
import vc.core.R;

@RunWith(RobolectricTestRunner.class)
public class CoachTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Shut down in close() after each test, when set.
	 */
	private Server coach;
	private Coach handler;
	private FtpServer receiver;

	/** The coach's side: the athletes that connected and the lines they sent. */
	static class Coach extends BasicConnectionHandler {
		final List<String> athletes = new CopyOnWriteArrayList<String>();
		final List<String> lines = new CopyOnWriteArrayList<String>();

		public void connected(String id, String name, Connection conn) {
			athletes.add(name);
		}

		public void messageReceived(String id, String message) {
			lines.add(message);
		}

		public void connectionClosed(String id, int reason) {
		}

		public void errorDuringBroadcasting(Throwable t) {
		}

		public void errorDuringConnection(String id, Throwable t, boolean error) {
		}

		public void setConnectionManager(ConnectionManager manager) {
		}

		public void serviceTerminated() {
		}

		/**
		 * Scans from the end and returns the newest line with the prefix, or null; with lines
		 * [data a, SYNC#2, data b], last("data") gives "data b".
		 */
		String last(String prefix) {
			for (int i = lines.size() - 1; i >= 0; i--) {
				if (lines.get(i).startsWith(prefix)) {
					return lines.get(i);
				}
			}
			return null;
		}
	}

	/**
	 * Parses a data line with a fresh parser and item and returns its lap number.
	 */
	static int lap(String line) {
		return new PacketParser().parsePacket(new DataLogItem(), line).getLap();
	}

	@After
	public void close() throws Exception {
		AppHost.close();
		if (coach != null) {
			coach.close();
		}
		if (receiver != null) {
			receiver.stop();
		}
	}

	@Test
	public void theCoachDrivesTheRideGetsItsDataAndItsLogs() throws Exception {
		// Binding port 0 picks a free port, and closing the socket at the end of the try frees it
		// for the Server to bind.
		try (ServerSocket free = new ServerSocket(0)) {
			Server.TCP_PORT = free.getLocalPort();
		}
		Coach handler = new Coach();
		coach = new Server(handler);
		File logs = folder.newFolder("coach");
		receiver = CoachReceiver.start(logs);
		Application app = RuntimeEnvironment.getApplication();
		// the athlete's coach settings: on, reached by this machine's address
		app.getSharedPreferences("5", 0).edit().putBoolean("coach_enabled", true).putBoolean("coach_advanced", true)
				.putString(app.getString(R.string.settings_coach_connect_ip), "127.0.0.1")
				.putString(app.getString(R.string.settings_coach_username), "alice").commit();

		AppHost.ready();
		// The athlete must be connected before START, or the group message would reach no one.
		until(() -> handler.athletes.contains("alice"));
		coach.sendGroupMessage("START");
		until(Protocol::isStarted);
		// The wheel data goes out as a local broadcast with speed 30 and distance 8.3, keyed by
		// this prefix.
		String csc = "no.nordicsemi.android.nrftoolbox.csc.";
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(csc + "BROADCAST_WHEEL_DATA")
				.putExtra(csc + "EXTRA_SPEED", 30f).putExtra(csc + "EXTRA_DISTANCE", 8.3f));
		// every ride update reaches the coach as a data line
		until(() -> handler.last("data") != null && lap(handler.last("data")) == 1);
		// The newest data line must already carry elapsed time, checked right after lap 1 is seen.
		assertTrue(new PacketParser().parsePacket(new DataLogItem(), handler.last("data")).getTotalTime() > 0);

		coach.sendGroupMessage("LAP");
		until(() -> Protocol.getLap() == 2);
		// Waits for a data line after LAP, since Protocol's lap changes before the next update is
		// sent.
		until(() -> lap(handler.last("data")) == 2);
		coach.sendGroupMessage("STOP");
		until(() -> !Protocol.isStarted());
		coach.sendGroupMessage("COMMENT#well done");
		// Settled before SYNC, because the check below expects the comment already inside the
		// uploaded log.
		AppHost.settle();

		coach.sendGroupMessage("SYNC");
		until(() -> handler.last("SYNC#") != null);
		// The reply is "SYNC#" and a file count: "SYNC#3" gives 3, the number of files the
		// receiver must then hold.
		int count = Integer.parseInt(handler.last("SYNC#").substring(5));
		assertTrue(count > 0);
		File athlete = new File(logs, "alice");
		// Uploads arrive one by one, so the test waits for exactly count files under the athlete's
		// name.
		until(() -> athlete.list() != null && athlete.list().length == count);
		// the coach's comment went into the trip's log
		String all = "";
		for (File f : athlete.listFiles()) {
			all += new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
		}
		assertTrue(all.contains("VeloCoach : well done"));

		// the coach picks the logs of some days, or those since the app started
		String today = new java.text.SimpleDateFormat("dd-MM-yyyy", java.util.Locale.US).format(new java.util.Date());
		// Today's range and SYNC_LAST both expect every file of this run; the 2001 range expects
		// 0.
		for (String sync : new String[] {"SYNC#" + today + "#" + today, "SYNC_LAST", "SYNC#01-01-2001#02-01-2001"}) {
			// Emptied first, so last("SYNC#") can only be the reply to this request.
			handler.lines.clear();
			coach.sendGroupMessage(sync);
			until(() -> handler.last("SYNC#") != null);
			assertEquals(sync, "SYNC#" + (sync.contains("2001") ? 0 : count), handler.last("SYNC#"));
		}
		assertTrue(Protocol.getDistance() > 0);
		coach.sendGroupMessage("RESET");
		// RESET must bring both distance and lap back to 0.
		until(() -> Protocol.getDistance() == 0 && Protocol.getLap() == 0);
	}

	/**
	 * Looks a preference up by key on the activity's screen; null when the screen does not show
	 * it.
	 */
	static Preference pref(CoachPreferences c, String key) {
		return c.getPreferenceScreen().findPreference(key);
	}

	@Test
	@Config(shadows = RealDialogs.class)
	public void coachSettingsTakeTheNameAndConnectByAddressThenDisconnectAndUnpair() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Server.TCP_PORT = port;
		coach = new Server(handler = new Coach());
		// Half a second is given to the new Server before the app is started.
		Thread.sleep(500);
		// the app's port is the one its settings give
		Server.TCP_PORT = 4321;
		AppHost.ready();
		CoachPreferences c = Robolectric.buildActivity(CoachPreferences.class).setup().get();
		((CheckBoxPreference) pref(c, "coach_enabled")).setChecked(true);
		// turning it on without a coach asks for the athlete's name first
		EditTextPreference name = (EditTextPreference) pref(c, c.getString(R.string.settings_coach_username));
		assertTrue(name.getDialog() != null && name.getDialog().isShowing());
		assertTrue(enter(name, "alice"));

		((CheckBoxPreference) pref(c, "coach_advanced")).setChecked(true);
		// A host name is refused and a numeric address accepted; likewise a non-numeric port is
		// refused and the coach's port accepted.
		assertFalse(enter(pref(c, c.getString(R.string.settings_coach_connect_ip)), "coach.local"));
		assertTrue(enter(pref(c, c.getString(R.string.settings_coach_connect_ip)), "127.0.0.1"));
		assertFalse(enter(pref(c, "coach_tcp"), "port"));
		assertTrue(enter(pref(c, "coach_tcp"), String.valueOf(port)));
		Preference connect = pref(c, "coach_advanced_connect");
		assertTrue(connect.isEnabled());
		connect.getOnPreferenceClickListener().onPreferenceClick(connect);
		// Robolectric does not launch started activities, so ConnectCoach is built by hand from
		// the intent the click produced.
		Intent intent = shadowOf(c).getNextStartedActivityForResult().intent;
		ConnectCoach cc = Robolectric.buildActivity(ConnectCoach.class, intent).setup().get();
		until(cc::isFinishing);
		// The result is fed back to the settings screen, which then shows the connected toast.
		shadowOf(c).receiveResult(intent, shadowOf(cc).getResultCode(), null);
		assertEquals(c.getString(R.string.message_coach_connected), ShadowToast.getTextOfLatestToast());
		until(() -> handler.athletes.contains("alice"));

		// connected, a coach at another address is connected in its place
		assertTrue(enter(pref(c, c.getString(R.string.settings_coach_connect_ip)), "127.0.0.2"));
		connect.getOnPreferenceClickListener().onPreferenceClick(connect);
		intent = shadowOf(c).getNextStartedActivityForResult().intent;
		cc = Robolectric.buildActivity(ConnectCoach.class, intent).setup().get();
		until(cc::isFinishing);
		until(() -> handler.athletes.size() == 2);

		// the app starts again: the stored address is the one connected to
		java.lang.reflect.Field ip = CoachPreferences.class.getDeclaredField("sCoachIP");
		ip.setAccessible(true);
		// Clearing the static sCoachIP leaves the stored settings as the only source of the
		// address.
		ip.set(null, null);
		CoachPreferences restarted = Robolectric.buildActivity(CoachPreferences.class).setup().get();
		Preference connectAgain = pref(restarted, "coach_advanced_connect");
		connectAgain.getOnPreferenceClickListener().onPreferenceClick(connectAgain);
		assertEquals("127.0.0.2", shadowOf(restarted).getNextStartedActivityForResult().intent.getStringExtra(ConnectCoach.EXTRA_COACH_ADDRESS));

		// paired with a coach, the screen offers to disconnect and to unpair
		LifecycleManager.INSTANCE.getSettingsManager().savePreference("coach_name", "VC_COACH_bob");
		c = Robolectric.buildActivity(CoachPreferences.class).setup().get();
		Preference to = pref(c, c.getString(R.string.settings_coach_connect_to));
		to.getOnPreferenceClickListener().onPreferenceClick(to);
		// Clicked while connected, connect-to disconnects instead of starting ConnectCoach.
		assertFalse(LifecycleManager.INSTANCE.getLocalNetworkManager().isConnected());
		Preference unpair = pref(c, c.getString(R.string.settings_coach_unpair));
		unpair.getOnPreferenceClickListener().onPreferenceClick(unpair);
		assertNull(CoachPreferences.getCoachName());
		// After unpairing the name is gone and the screen offers the search again.
		assertTrue(pref(c, c.getString(R.string.settings_coach_find)) != null);

		// the screen opened before the coach got connected: connecting by name finds it connected
		LifecycleManager.INSTANCE.getSettingsManager().savePreference("coach_name", "VC_COACH_bob");
		c = Robolectric.buildActivity(CoachPreferences.class).setup().get();
		// The connection is made after the screen was built, so the screen's own view of it is out
		// of date when connect-to is clicked.
		LifecycleManager.INSTANCE.getLocalNetworkManager().startDirectly("127.0.0.1");
		to = pref(c, c.getString(R.string.settings_coach_connect_to));
		to.getOnPreferenceClickListener().onPreferenceClick(to);
		intent = shadowOf(c).getNextStartedActivityForResult().intent;
		ConnectCoach byName = Robolectric.buildActivity(ConnectCoach.class, intent).setup().get();
		until(byName::isFinishing);
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(byName).getResultCode());

		// no coach at the address: the retry is asked, without the connecting dialog
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		assertTrue(enter(pref(c, "coach_tcp"), String.valueOf(port)));
		connect = pref(c, "coach_advanced_connect");
		connect.getOnPreferenceClickListener().onPreferenceClick(connect);
		ConnectCoach none = Robolectric.buildActivity(ConnectCoach.class, shadowOf(c).getNextStartedActivityForResult().intent).setup().get();
		String retry = none.getString(R.string.message_sensor_retry_connect_title) + "|" + none.getString(R.string.message_coach_retry_connect_text);
		// AppHost.latestDialogText joins the dialog's title and text with "|".
		until(() -> retry.equals(AppHost.latestDialogText()));
		// No ProgressDialog may still be showing while the retry question is up.
		assertEquals(0, org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof android.app.ProgressDialog && d.isShowing()).count());
		// Put back for later tests; it runs only when every assertion above has passed.
		Server.TCP_PORT = 4321;
	}
}
