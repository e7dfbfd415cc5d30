/*
 * Drives the account screen of the Android app against the test web server. Each test opens
 * AccountPreferences from the data screen's menu and types an email and password. It then follows
 * the dialogs for refusal, registration with a confirmed password, linking of a known account, a
 * wrong password and a lost connection. The server keeps state across tests in the JVM, so tests
 * that change it restart it in finally blocks.
 */
package somo.core.web;

import static ac.core.AppHost.idle;
import static ac.core.AppHost.latestDialogText;
import static ac.core.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import ac.core.AppHost;
import ac.core.DataScreen;
import ac.core.SettingsManager;
import somo.android.account.AccountPreferences;
import vc.core.R;

public class AccountTest extends WebHost {

	/**
	 * Clicking the guide menu item starts the account screen. The intent it started is then built
	 * into a running AccountPreferences activity.
	 */
	static AccountPreferences account(DataScreen screen) {
		shadowOf(screen).clickMenuItem(R.id.menu_guide);
		AccountPreferences a = Robolectric.buildActivity(AccountPreferences.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		idle(100);
		return a;
	}

	/** Types into a field and leaves it, then saves. */
	static void save(AccountPreferences a, String email, String password) {
		EditText e = a.findViewById(R.id.account_email), p = a.findViewById(R.id.account_password);
		e.setText(email);
		// Losing focus is what makes the screen take the typed value, so setText alone would not
		// be enough.
		a.onFocusChange(e, false);
		p.setText(password);
		a.onFocusChange(p, false);
		// Menu item 0 saves, and the idle lets the screen's dialogs and server calls run.
		shadowOf(a).clickMenuItem(0);
		idle(100);
	}

	@Test
	public void emptyAndMalformedEmailsAreRefused() throws Exception {
		AccountPreferences a = account(AppHost.ready());
		save(a, "", "");
		// Both fields empty gives the no-email-or-password message. "rider@" then gives the
		// wrong-email message. Neither attempt may reach the server.
		assertTrue(latestDialogText().endsWith(a.getString(R.string.triplist_register_no_email_password)));
		save(a, "rider@", "pw");
		assertTrue(latestDialogText().endsWith(a.getString(R.string.triplist_register_wrong_email)));
		assertTrue(server.getAccounts().isEmpty());
	}

	@Test
	public void newAccountIsConfirmedAndRegisteredKnownIsLinkedWrongPasswordIsTold() throws Exception {
		DataScreen screen = AppHost.ready();
		AccountPreferences a = account(screen);
		save(a, "rider@example.org", "pedal");
		// Waits for the dialog that asks to type the password again before a new account is
		// registered.
		until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE) != null
				&& a.getString(R.string.triplist_enter_password).equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(confirm).getView()).setText("pedal");
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> latestDialogText().endsWith(a.getString(R.string.triplist_registration_ok)));
		assertTrue(server.getAccounts().contains("rider@example.org"));

		// The saved name and password are cleared, so the next save is a fresh login to an account
		// the server already knows. The screen links it instead of registering it.
		SettingsManager.saveSharedPreference("saved_account_name", null);
		SettingsManager.saveSharedPreference("saved_password", null);
		AccountPreferences again = account(screen);
		save(again, "rider@example.org", "pedal");
		until(() -> latestDialogText().endsWith(a.getString(R.string.triplist_registration_linked)));

		// the letter case of a password counts: the server is asked again
		AccountPreferences upper = account(screen);
		save(upper, "rider@example.org", "PEDAL");
		until(() -> latestDialogText().endsWith(a.getString(R.string.triplist_wrong_password)));
		// After a refused password no password may be kept in the preferences.
		assertEquals(null, SettingsManager.loadSharedStringPreference("saved_password"));

		AccountPreferences wrong = account(screen);
		save(wrong, "rider@example.org", "brake");
		until(() -> latestDialogText().endsWith(a.getString(R.string.triplist_wrong_password)));
		assertEquals(null, SettingsManager.loadSharedStringPreference("saved_password"));

		// unchecked for want of the server, the new password isn't kept as the account's
		server.stop();
		try {
			save(account(screen), "rider@example.org", "pedal");
			until(() -> latestDialogText().endsWith(a.getString(R.string.triplist_upload_fail_connection)));
			AppHost.idle(100);
			assertEquals(null, SettingsManager.loadSharedStringPreference("saved_password"));
		} finally {
			// Starts a new server whatever happens, so the other tests have one to talk to.
			server = start();
		}
	}

	@Test
	public void aRegistrationTheServerRefusesIsNotToldAsDone() throws Exception {
		try {
			AccountPreferences a = account(AppHost.ready());
			save(a, "racer@example.org", "pedal");
			until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE) != null
					&& a.getString(R.string.triplist_enter_password).equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
			// meanwhile the address is registered from another phone
			java.net.HttpURLConnection other = (java.net.HttpURLConnection) new java.net.URL(FileUploader.UPLOAD_SERVER + FileUploader.UPLOAD_URL + "/register").openConnection();
			other.setRequestProperty("email", "racer@example.org");
			other.setRequestProperty("password", "other");
			assertEquals(200, other.getResponseCode());
			AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
			((EditText) shadowOf(confirm).getView()).setText("pedal");
			confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The app's own registration then fails, and it must report a wrong password rather
			// than success.
			until(() -> latestDialogText().endsWith(a.getString(R.string.triplist_wrong_password)));
		} finally {
			// the next test finds the server without the account
			server.stop();
			server = start();
		}
	}
}
