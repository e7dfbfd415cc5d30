/*
 * Tests the trip log files and the trip list and statistics screens, with rides recorded by
 * AppHost.ride(screen, laps, comment). Each ride writes a totals file ending in 000_rdc.csv plus
 * one file per lap, all sharing a 12-digit prefix. tripList() opens TripList from the data
 * screen's menu, row() renders one list entry as "line1 | line2", and cell() reads a value from
 * the statistics table. idle(100) is called after each action before its result is read.
 */
package somo.android.file;

import static ac.core.AppHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TwoLineListItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ac.core.AppHost;
import ac.core.DataScreen;
import ac.core.LifecycleManager;
import somo.android.file.trips.Trip;
import somo.android.file.trips.TripStatsActivity;
import vc.core.R;

@RunWith(RobolectricTestRunner.class)
public class TripsTest {

	@After
	public void close() {
		AppHost.close();
	}

	public static TripList tripList(DataScreen screen) {
		// The menu click only records the started intent; TripList is then built from it.
		shadowOf(screen).clickMenuItem(R.id.menu_maps);
		Intent i = shadowOf(screen).getNextStartedActivity();
		TripList list = Robolectric.buildActivity(TripList.class, i).setup().get();
		idle(100);
		return list;
	}

	public static String row(TripList list, int position) {
		// Renders the row's view straight from the adapter and joins its two lines with " | ".
		TwoLineListItem item = (TwoLineListItem) list.getListAdapter().getView(position, null, list.getListView());
		return item.getText1().getText() + " | " + item.getText2().getText();
	}

	@Test
	public void ridesAreLoggedAsLapFilesAndTotals() throws Exception {
		DataScreen screen = AppHost.ready();
		assertEquals("an empty log folder lists no trip", 0, LifecycleManager.INSTANCE.getFileManager().listTrips(null).size());
		AppHost.ride(screen, 2, "hilly");
		AppHost.ride(screen, 1, "flat");
		File folder = new File(LifecycleManager.INSTANCE.getFileManager().getLogFolder());
		String[] names = folder.list();
		Arrays.sort(names);
		// Two laps give files 000 to 002 and one lap gives 000 and 001, 5 in all; sorting puts the
		// first ride's files first.
		assertEquals(Arrays.toString(names), 5, names.length);
		assertTrue(names[0].matches("\\d{12}000_rdc\\.csv"));
		assertTrue(names[1].matches("\\d{12}001_rdc\\.csv"));
		assertTrue(names[2].matches("\\d{12}002_rdc\\.csv"));
		List<String> totals = Files.readAllLines(new File(folder, names[0]).toPath());
		assertTrue(totals.contains("comment,hilly"));
		// The totals file of the 2-lap ride holds one lap line per lap and a single total line.
		assertEquals(2, totals.stream().filter(l -> l.startsWith("lap,")).count());
		assertEquals(1, totals.stream().filter(l -> l.startsWith("total,")).count());

		List<Trip> trips = LifecycleManager.INSTANCE.getFileManager().listTrips(null);
		assertEquals(2, trips.size());
	}

	@Test
	public void tripListSortsFiltersAndOffersItsActions() throws Exception {
		DataScreen screen = AppHost.ready();
		AppHost.ride(screen, 2, "first");
		AppHost.ride(screen, 1, "second");
		TripList list = tripList(screen);
		assertEquals(2, list.getListAdapter().getCount());
		String newest = row(list, 0), oldest = row(list, 1);
		// The newest ride had 1 lap, so its second line starts with "| 1 ".
		assertTrue(newest, newest.matches("20\\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d \\| 1 .*"));
		assertTrue(oldest, oldest.contains("| 2 "));
		// yyyy/MM/dd HH:mm:ss compares as text in time order, so newest-first shows as a greater
		// string.
		assertTrue(newest.compareTo(oldest) > 0);

		shadowOf(list).clickMenuItem(R.id.menu_trip_list_sorting);
		// Choice 1 of the sorting dialog puts the oldest trip first.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		idle(100);
		assertEquals(oldest, row(list, 0));

		shadowOf(list).clickMenuItem(R.id.menu_sport_triplist);
		// Sport filter choice 2 leaves no trip, while choice 3 shows both trips again.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		idle(100);
		assertEquals("no MTB trips", 0, list.getListAdapter().getCount());
		shadowOf(list).clickMenuItem(R.id.menu_sport_triplist);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
		idle(100);
		assertEquals("All", 2, list.getListAdapter().getCount());

		ListView rows = list.getListView();
		shadowOf(rows).performItemClick(0);
		idle(100);
		// Choice 5 of the row's dialog sends the trip's totals file as text/csv through a chooser.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(5);
		idle(100);
		Intent chooser = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/csv", view.getType());
		assertTrue(view.getData().getPath().matches(".*\\d{12}000_rdc\\.csv"));

		// With activity checks on, Robolectric throws when no activity resolves an intent, so the
		// viewer is unavailable and the app shows its toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(rows).performItemClick(0);
		idle(100);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(5);
		idle(100);
		assertEquals(list.getString(R.string.triplist_text_viewer_na), ShadowToast.getTextOfLatestToast());

		// without its log folder the list is empty
		for (File f : new File(LifecycleManager.INSTANCE.getFileManager().getLogFolder()).listFiles()) {
			f.delete();
		}
		// The files go first, since File.delete only removes an empty folder.
		new File(LifecycleManager.INSTANCE.getFileManager().getLogFolder()).delete();
		assertEquals(0, tripList(screen).getListAdapter().getCount());
	}

	@Test
	public void lapHistoryRowSelectsItsTripAndStatisticsAreShown() throws Exception {
		DataScreen screen = AppHost.ready();
		AppHost.ride(screen, 1, "older");
		AppHost.ride(screen, 3, "newer");
		// listTrips gives the older ride first here; its file at index 1 is a lap file, index 0
		// being the totals file.
		String lapFile = LifecycleManager.INSTANCE.getFileManager().listTrips(null).get(0).getLapfilesList().get(1);
		Intent pick = new Intent(screen, TripList.class).putExtra(TripList.SELECTED_FILE, lapFile);
		TripList list = Robolectric.buildActivity(TripList.class, pick).setup().get();
		idle(100);
		// in touch mode the list keeps the selection as the position it scrolls back to
		java.lang.reflect.Field selection = android.widget.AbsListView.class.getDeclaredField("mResurrectToPosition");
		selection.setAccessible(true);
		assertEquals("the older trip is second, newest first", 1, selection.get(list.getListView()));

		shadowOf(list.getListView()).performItemClick(0);
		idle(100);
		// Choice 4 of the row's dialog opens the statistics of row 0, the newer 3-lap ride.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(4);
		Intent stats = shadowOf(list).getNextStartedActivity();
		assertEquals(TripStatsActivity.class.getName(), stats.getComponent().getClassName());
		TripStatsActivity a = Robolectric.buildActivity(TripStatsActivity.class, stats).setup().get();
		idle(100);
		String laps = cell(a, "Laps");
		assertEquals("3", laps);
		// The ride took under ten seconds, so only the last digit varies.
		assertTrue(cell(a, "Time").matches("00:00:0\\d"));

		// a totals file cut short gives empty statistics
		List<Trip> trips = LifecycleManager.INSTANCE.getFileManager().listTrips(null);
		String totals = trips.get(trips.size() - 1).getLapfilesList().get(0);
		// The newer ride's totals file becomes the lone line "total,4", with no lap lines.
		Files.write(new File(LifecycleManager.INSTANCE.getFileManager().getLogFolder(), totals).toPath(), "total,4".getBytes());
		TripList again = Robolectric.buildActivity(TripList.class, pick).setup().get();
		shadowOf(again.getListView()).performItemClick(0);
		idle(100);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(4);
		TripStatsActivity empty = Robolectric.buildActivity(TripStatsActivity.class, shadowOf(again).getNextStartedActivity()).setup().get();
		idle(100);
		assertEquals("00:00:00", cell(empty, "Time"));
	}

	/** The value beside a title in the statistics table. */
	static String cell(TripStatsActivity a, String title) {
		// The table sits in the first child of the first child of the container; each row holds a
		// title in column 0 and its value in column 1, and a title not found gives null.
		android.view.ViewGroup scroll = (android.view.ViewGroup) ((android.view.ViewGroup) a.findViewById(R.id.container)).getChildAt(0);
		TableLayout table = (TableLayout) scroll.getChildAt(0);
		for (int i = 0; i < table.getChildCount(); i++) {
			TableRow r = (TableRow) table.getChildAt(i);
			if (title.equals(((TextView) r.getChildAt(0)).getText().toString())) {
				return ((TextView) r.getChildAt(1)).getText().toString().trim();
			}
		}
		return null;
	}
}
