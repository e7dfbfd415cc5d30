/*
 * Runs the trip list's sharing and upload actions against a test trip server for a registered
 * rider. Each test registers the account, rides a two-point trip and opens the trip list. It then
 * picks an action from the menu of the first trip: share, map, full map, FIT link, Strava,
 * TrainingPeaks or Google Fit. It checks what the server stored, which activity was started or
 * which dialog was shown. Repeat uploads pass through an "already uploaded" confirmation.
 * RealDialogs is used for the dialogs.
 */
package somo.core.web;

import static ac.core.AppHost.idle;
import static ac.core.AppHost.latestDialogText;
import static ac.core.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.concurrent.TimeUnit;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import com.google.android.gms.fitness.FitnessStore;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;

import ac.core.AppHost;
import ac.core.RealDialogs;
import ac.core.DataScreen;
import ac.core.LifecycleManager;
import ac.core.SettingsManager;
import somo.android.file.TripList;
import somo.android.file.TripsTest;
import standin.TripServer;
import vc.core.R;

@Config(shadows = RealDialogs.class)
public class UploadTest extends WebHost {

	/** A registered account, a ride and the trip list. */
	static TripList ridden(DataScreen screen) throws Exception {
		SettingsManager.saveSharedPreference("saved_account_name", "rider@example.org");
		SettingsManager.saveSharedPreference("saved_password", "pedal");
		// Registration runs on its own thread and is joined, so the account exists before the ride
		// is uploaded.
		Thread t = new Thread(() -> {
			try {
				LifecycleManager.INSTANCE.getFileUploader().registerUser();
			} catch (CommunicationException e) {
				throw new AssertionError(e);
			}
		});
		t.start();
		t.join();
		// Rides a two-point trip, which the Google Fit test later reads back as two speed points.
		AppHost.ride(screen, 2, "coast");
		return TripsTest.tripList(screen);
	}

	/** The trip uploaded last. */
	static TripServer.Trip latest() {
		// Trip ids are compared as strings, and the greatest one is taken as the newest.
		TripServer.Trip last = null;
		for (TripServer.Trip t : server.getTrips("rider@example.org")) {
			if (last == null || t.id.compareTo(last.id) > 0) {
				last = t;
			}
		}
		return last;
	}

	static void action(TripList list, int item) {
		// Clearing the started activities lets started() return only what this action opens.
		shadowOf(list.getApplication()).clearNextStartedActivities();
		// Clicking the first trip opens its menu, and item picks the action by position.
		shadowOf(list.getListView()).performItemClick(0);
		idle(100);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		idle(100);
	}

	/** A trip sent before: the list says so and the upload goes on when that is confirmed. */
	static void alreadyUploaded(TripList list) {
		until(() -> latestDialogText().endsWith(list.getString(R.string.triplist_files_already_uploaded)));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static Intent started(TripList list) {
		final Intent[] i = new Intent[1];
		// Polls until an activity is started; the array carries the intent out of the lambda.
		until(() -> (i[0] = shadowOf(list).getNextStartedActivity()) != null);
		return i[0];
	}

	@Test
	public void shareUploadsTheTripDownloadsItsFitFileAndOffersTheLinks() throws Exception {
		// Clearing the request log leaves only this test's requests for the https check at the
		// end.
		server.getRequests().clear();
		DataScreen screen = AppHost.ready();
		TripList list = ridden(screen);
		action(list, 0);
		Intent chooser = started(list);
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
		assertEquals(list.getString(R.string.triplist_upload_share_title), share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://tripserver.example/fit/"));
		// The upload leaves three files on the server for the trip, and the FIT file is saved
		// locally under Workouts with the trip id.
		assertEquals(3, latest().files.size());
		String id = latest().id;
		File fit = new File(LifecycleManager.INSTANCE.getFileManager().getFullFileName("Workouts", id + ".fit"));
		assertTrue(fit.getPath(), fit.isFile());

		// Sharing again needs the repeat-upload confirmation and must not add files on the server.
		action(list, 0);
		alreadyUploaded(list);
		assertNotNull(started(list));
		assertEquals(3, latest().files.size());
		// the account travels by https, under the one code of this phone
		java.util.Set<String> codes = new java.util.HashSet<String>();
		for (String r : server.getRequests()) {
			if (r.contains("/velocomputer/")) {
				assertTrue(r, r.startsWith("https "));
				// The phone's code is the last space-separated word of each logged request.
				codes.add(r.substring(r.lastIndexOf(' ') + 1));
			}
		}
		assertEquals(codes.toString(), 1, codes.size());
	}

	/** The answer to the page that the map viewer links to (as assets/html/mapview.html makes it). */
	static int mapPage(Intent viewer) throws Exception {
		// Rebuilds the server URL of the map from the usercode and filename query parameters of
		// the page opened in the viewer.
		Uri page = Uri.parse(viewer.getStringExtra("HtmlViewer.FILE"));
		return ((java.net.HttpURLConnection) new java.net.URL("http://tripserver.example/maps/" + page.getQueryParameter("usercode") + "/"
				+ page.getQueryParameter("filename")).openConnection()).getResponseCode();
	}

	@Test
	public void mapsAndTheFitFileLinkComeFromTheServer() throws Exception {
		DataScreen screen = AppHost.ready();
		TripList list = ridden(screen);
		// Item 6 shows the map of the trip id. Item 7 shows the same id with "-full" appended, and
		// both pages must exist on the server.
		action(list, 6);
		Intent map = started(list);
		String id = latest().id;
		assertTrue(map.getStringExtra("HtmlViewer.FILE").matches("file:///android_asset/html/mapview.html\\?usercode=\\w+&filename=" + id));
		assertEquals(200, mapPage(map));
		action(list, 7);
		alreadyUploaded(list);
		map = started(list);
		assertTrue(map.getStringExtra("HtmlViewer.FILE").matches("file:///android_asset/html/mapview.html\\?usercode=\\w+&filename=" + id + "-full"));
		assertEquals(200, mapPage(map));

		// Item 8 shows the FIT link. Confirming copies exactly that link to the clipboard.
		action(list, 8);
		alreadyUploaded(list);
		until(() -> latestDialogText().contains("http://tripserver.example/fit/" + id));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		ClipboardManager clip = (ClipboardManager) list.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("http://tripserver.example/fit/" + id, clip.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void stravaAuthorisationComesBackAndTheTripIsShared() throws Exception {
		DataScreen screen = AppHost.ready();
		TripList list = ridden(screen);
		// Item 2 opens Strava's authorisation page in a browser.
		action(list, 2);
		Intent browser = started(list);
		assertTrue(browser.getDataString().startsWith("https://www.strava.com/oauth/authorize"));

		// Calls the redirect_uri with a code but does not follow the redirect, so the Location
		// header shows where the app is sent back to.
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(Uri.parse(browser.getDataString()).getQueryParameter("redirect_uri") + "?code=abc").openConnection();
		c.setInstanceFollowRedirects(false);
		String back = c.getHeaderField("Location");
		ActivityController<TripList> controller = Robolectric.buildActivity(TripList.class).setup();
		// That address is delivered as a new intent to a fresh TripList, which completes the
		// Strava upload.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(back)));
		until(() -> latestDialogText().endsWith(list.getString(R.string.triplist_strava_uploaded)));
		assertTrue(latest().sharedWith.contains("strava"));
	}

	/** Fills the login dialog shown last with the rider and the password, and sends it. */
	static AlertDialog logIn(String password) {
		AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
		((android.widget.EditText) login.findViewById(R.id.upload_login)).setText("rider");
		((android.widget.EditText) login.findViewById(R.id.upload_password)).setText(password);
		login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return login;
	}

	@Test
	public void trainingPeaksCredentialsAreCheckedAndTheTripShared() throws Exception {
		DataScreen screen = AppHost.ready();
		TripList list = ridden(screen);
		// the list made anew while the login shows: the login closes, as its answer has nowhere to go
		ActivityController<TripList> turned = Robolectric.buildActivity(TripList.class).setup();
		action(turned.get(), 1);
		until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.upload_login) != null);
		turned.recreate();
		idle(100);
		// The dialog fragment is kept under the tag "TripList".
		android.app.DialogFragment closed = (android.app.DialogFragment) turned.get().getFragmentManager().findFragmentByTag("TripList");
		assertTrue(closed == null || closed.getDialog() == null || !closed.getDialog().isShowing());

		action(list, 1);
		until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.upload_login) != null);
		// A wrong password is refused with the credentials-wrong message.
		AlertDialog login = logIn("wrong");
		until(() -> latestDialogText().endsWith(list.getString(R.string.triplist_creds_wrong)));

		action(list, 1);
		// The second attempt may first ask to confirm a repeat upload. In either case the login
		// dialog must follow.
		until(() -> ShadowDialog.getLatestDialog() != login && ShadowDialog.getLatestDialog().findViewById(R.id.upload_login) != null
				|| latestDialogText().endsWith(list.getString(R.string.triplist_files_already_uploaded)));
		if (latestDialogText().endsWith(list.getString(R.string.triplist_files_already_uploaded))) {
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.upload_login) != null);
		}
		logIn("secret");
		until(() -> latestDialogText().endsWith(list.getString(R.string.triplist_tp_uploaded)));
		assertTrue(latest().sharedWith.contains("tp"));
	}

	@Test
	public void googleFitGetsTheTripAndReadsItBack() throws Exception {
		DataScreen screen = AppHost.ready();
		TripList list = ridden(screen);
		action(list, 3);
		until(() -> latestDialogText().endsWith(list.getString(R.string.triplist_googlefit_uploaded)));
		// Reads speed for the first stored session, from time 0 to a second ahead, keeping the
		// last data set returned.
		Session session = FitnessStore.INSTANCE.getSessions().get(0);
		DataSet speed = null;
		for (DataSet s : FitnessStore.INSTANCE.readSession(null, new com.google.android.gms.fitness.request.SessionReadRequest.Builder()
				.setTimeInterval(0, System.currentTimeMillis() + 1000, TimeUnit.MILLISECONDS).read(DataType.TYPE_SPEED).build()).await().getDataSet(session)) {
			speed = s;
		}
		assertEquals(2, speed.getDataPoints().size());
		// The stored speed values must be real numbers, not NaN.
		assertFalse(Float.isNaN(speed.getDataPoints().get(0).getValue(Field.FIELD_SPEED).asFloat()));
	}

	@Test
	public void licenceRequestIsRefusedAndUnlocksNothing() throws Exception {
		DataScreen screen = AppHost.ready();
		SettingsManager.saveSharedPreference("saved_account_name", "rider@example.org");
		SettingsManager.saveSharedPreference("saved_password", "pedal");
		new Thread(() -> {
			try {
				LifecycleManager.INSTANCE.getFileUploader().registerUser();
			} catch (CommunicationException e) {
				throw new AssertionError(e);
			}
		}).start();
		somo.common.ApplConfig.setSensorAddress("00:11:22:33:44:55");
		// A long click on the power field opens a menu, and item 1 requests a licence for the
		// sensor address.
		screen.findViewById(R.id.power).performLongClick();
		idle(100);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		until(() -> !server.getLicenceRequests().isEmpty() && latestDialogText().contains(screen.getString(R.string.message_licence_key_request_fail)));
		// The server receives the address with its colons removed.
		assertEquals("001122334455", server.getLicenceRequests().get(0));
		assertFalse(somo.common.ApplConfig.checkLicense());
		// Clears the sensor address so that later tests do not see it.
		somo.common.ApplConfig.setSensorAddress(null);
	}
}
