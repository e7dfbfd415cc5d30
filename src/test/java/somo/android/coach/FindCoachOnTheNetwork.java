package somo.android.coach;

import static ac.core.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ac.core.AppHost;
import ac.core.LifecycleManager;
import vc.core.R;

/**
 * The coach found on the network: run by MainProgramsTest on the phone's host, a network
 * namespace where the coach's host announces itself, as discovery joins the multicast group,
 * once the first search has found none.
 */
@RunWith(RobolectricTestRunner.class)
public class FindCoachOnTheNetwork {

	@After
	public void close() {
		AppHost.close();
	}

	/**
	 * Copies the adapter's items in order, so a whole list compares with a single assertEquals.
	 */
	static List<Object> rows(ListView list) {
		List<Object> rows = new ArrayList<Object>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(list.getAdapter().getItem(i));
		}
		return rows;
	}

	@Test
	public void theAnnouncedCoachIsListedAndThePickedOneConnectsAndIsPaired() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The athlete's name is stored before AppHost.ready(), ahead of the app's start.
		app.getSharedPreferences("5", 0).edit().putString(app.getString(R.string.settings_coach_username), "alice").commit();
		AppHost.ready();
		CoachPreferences c = Robolectric.buildActivity(CoachPreferences.class).setup().get();
		((CheckBoxPreference) CoachTest.pref(c, "coach_enabled")).setChecked(true);
		Preference find = CoachTest.pref(c, c.getString(R.string.settings_coach_find));
		find.getOnPreferenceClickListener().onPreferenceClick(find);
		FindCoach f = Robolectric.buildActivity(FindCoach.class, shadowOf(c).getNextStartedActivityForResult().intent).setup().get();
		ListView coaches = f.findViewById(R.id.new_devices);
		View scan = f.findViewById(R.id.button_scan);
		// each search lists just what it found: first none, then the coach that MainProgramsTest starts
		scan.performClick();
		// The test takes the scan button's return to VISIBLE as the end of one search.
		until(() -> scan.getVisibility() == View.VISIBLE);
		assertEquals(List.of(f.getString(R.string.message_coach_not_found)), rows(coaches));
		// Goes to stdout, which MainProgramsTest redirects to the file it polls.
		System.out.println("no coach announced");
		scan.performClick();
		until(() -> scan.getVisibility() == View.VISIBLE);
		// The row holds the name without its VC_COACH_ prefix and the address; the name is stored
		// with the prefix, as checked after pairing.
		assertEquals(List.of("testme@10.201.0.1"), rows(coaches));

		// Row 0's view is taken from the adapter, since Robolectric has no laid-out list to click.
		coaches.performItemClick(coaches.getAdapter().getView(0, null, coaches), 0, 0);
		Intent connecting = shadowOf(f).getNextStartedActivityForResult().intent;
		ConnectCoach connect = Robolectric.buildActivity(ConnectCoach.class, connecting).setup().get();
		until(connect::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(connect).getResultCode());
		// Passing RESULT_OK back to FindCoach is what stores the coach's name.
		shadowOf(f).receiveResult(connecting, Activity.RESULT_OK, null);
		assertEquals("VC_COACH_testme", CoachPreferences.getCoachName());

		// paired, it is disconnected, then connected again by its name, found anew on the network
		CoachPreferences paired = Robolectric.buildActivity(CoachPreferences.class).setup().get();
		String connectTo = paired.getString(R.string.settings_coach_connect_to);
		// The first click on connect-to disconnects; the second starts ConnectCoach with the
		// stored name.
		CoachTest.pref(paired, connectTo).getOnPreferenceClickListener().onPreferenceClick(CoachTest.pref(paired, connectTo));
		assertFalse(LifecycleManager.INSTANCE.getLocalNetworkManager().isConnected());
		CoachTest.pref(paired, connectTo).getOnPreferenceClickListener().onPreferenceClick(CoachTest.pref(paired, connectTo));
		ConnectCoach byName = Robolectric.buildActivity(ConnectCoach.class, shadowOf(paired).getNextStartedActivityForResult().intent).setup().get();
		until(byName::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(byName).getResultCode());
		assertTrue(LifecycleManager.INSTANCE.getLocalNetworkManager().isConnected());
	}
}
