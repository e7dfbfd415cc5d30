/*
 * Builds the coach settings screen in code and rebuilds it through resetView after the coach
 * enable flag, the advanced flag, the stored IP or the pairing changes. With coach enabled and no
 * stored coach name it offers finding a coach, which starts FindCoach; with a stored name it
 * offers connect or disconnect and unpairing, which start ConnectCoach or close the connection.
 * Results from those activities arrive in onActivityResult, which updates the connected flag and
 * rebuilds the screen. Entered values are checked in onPreferenceChange, which returns false to
 * keep an invalid value from being saved. The static fields and getters carry coach state across
 * activity instances and out to other classes.
 */
package somo.android.coach;

import ac.core.LifecycleManager;
import ac.core.SettingsManager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.util.Log;
import android.widget.Toast;

import com.veldetor.localnetwork.Util;
import com.veldetor.localnetwork.server.Server;

import vc.core.R;

/**
 * Coach settings activity.
 */
public class CoachPreferences extends PreferenceActivity implements
		Preference.OnPreferenceClickListener,
		Preference.OnPreferenceChangeListener {
    private static final String TAG = "CoachPreferences";

	/**
	 * Preference keys read and written through SettingsManager; FindCoach stores the paired name
	 * under PREFERENCE_COACH_NAME and ConnectCoach sets PREFERENCE_COACH_USE_ADVANCED.
	 */
	public static final String PREFERENCE_COACH_ENABLED = "coach_enabled";
    public static final String PREFERENCE_COACH_NAME = "coach_name";
    public static final String PREFERENCE_COACH_IP = "connect_ip";
    public static final String PREFERENCE_COACH_USE_ADVANCED = "coach_advanced";
    public static final String PREFERENCE_COACH_ADVANCED_CONNECT = "coach_advanced_connect";
    public static final String PREFERENCE_COACH_TCP_PORT = "coach_tcp";

	private static final int DIALOG_ENTER_NAME = 1;
	
	// Intent request codes
	public static final int REQUEST_CONNECT = 1;
	/**
	 * onActivityResult handles both request codes the same way, and FindCoach also passes
	 * REQUEST_CONNECT when it starts ConnectCoach.
	 */
	public static final int REQUEST_FIND = 2;

	/** LocalNetwork manager for the coach connection. */
	private LocalNetworkManager mCoachManager;
	private LifecycleManager mLifecycleManager;
	/**
	 * Static, so these values outlive a recreated activity and are shared by every instance;
	 * resetView reloads the name and enabled flag from storage each time, while sCoachIP changes
	 * only on an accepted IP entry or, while still null, from the stored address.
	 */
	private static String sCoachName = null;
	private static boolean sCoachEnabled = false;
	private static String sCoachIP = null;
	/**
	 * Cached result of mCoachManager.isConnected(), refreshed in resetView and set directly by
	 * onActivityResult and disconnectCoach; it decides whether the connect-to item connects or
	 * disconnects.
	 */
	private boolean connected;

    /** Listener used to update preferences on change */
	private final SharedPreferences.OnSharedPreferenceChangeListener mSharedPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		// Runs after a value has been saved. Turning the coach on or off rebuilds the screen and,
		// when no coach name is stored, opens the name entry at once; a change to the advanced
		// flag or the IP rebuilds the screen so the advanced fields' enabled state follows.
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			if (key.equals(PREFERENCE_COACH_ENABLED)) {
				resetView();
				if (sCoachName == null) {
					showNameDialog();
				}
			} else if (key.equals(PREFERENCE_COACH_USE_ADVANCED) || key.equals(getString(R.string.settings_coach_connect_ip))) {
				resetView();
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The manager references are fetched before anything else and used by resetView and every
		// click and change handler.
		mLifecycleManager = LifecycleManager.INSTANCE;
		mCoachManager = mLifecycleManager.getLocalNetworkManager();
		
		super.onCreate(savedInstanceState);
		SettingsManager.setSharedPreferencesName(this);
		// Unregistered in onDestroy; while registered, a saved change to a watched key, including
		// the advanced flag written by ConnectCoach's Set IP button, rebuilds this screen.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(mSharedPrefListener);
		
		connected = mCoachManager.isConnected();
		resetView();
	}

	/**
	 * Throws away the current screen and builds a new one from stored values, so listeners and
	 * enabled states are set fresh each time. The enable checkbox is added first with order -1,
	 * the middle part depends on the enable flag and the stored name, and the advanced category is
	 * always added with its fields enabled only when the advanced flag is on.
	 */
	private void resetView() {
		sCoachName = mLifecycleManager.getSettingsManager().readStringPreference(
				PREFERENCE_COACH_NAME);
		sCoachEnabled = mLifecycleManager.getSettingsManager().readBooleanPreference(
				PREFERENCE_COACH_ENABLED);
		connected = mCoachManager.isConnected();
		boolean isAdvanced = mLifecycleManager.getSettingsManager().readBooleanPreference(PREFERENCE_COACH_USE_ADVANCED);

	    setPreferenceScreen(getPreferenceManager().createPreferenceScreen(getApplicationContext()));

		CheckBoxPreference p = new CheckBoxPreference(this);
		p.setKey(PREFERENCE_COACH_ENABLED);
		p.setChecked(sCoachEnabled);
		p.setTitle(R.string.settings_coach_enabled_title);
		p.setSummaryOn(R.string.settings_coach_enabled_summary_on);
		p.setSummaryOff(R.string.settings_coach_enabled_summary_off);
		p.setOnPreferenceChangeListener(this);
        p.setOrder(-1);
		getPreferenceScreen().addPreference(p);

		if (sCoachEnabled) {
			// A stored name means a paired coach; unpairing saves null under
			// PREFERENCE_COACH_NAME, which sends the next rebuild down this branch.
			if (sCoachName == null) {
				// No paired coach yet: offer finding one
				addPreferencesFromResource(R.xml.coach_settings_find);
				getPreferenceScreen().findPreference(getString(R.string.settings_coach_find)).setOnPreferenceClickListener(this);
				getPreferenceScreen().findPreference(getString(R.string.settings_coach_username)).setOnPreferenceChangeListener(this);
			} else {
				// Connectivity and unpairing
				addPreferencesFromResource(R.xml.coach_settings);
				// Must follow addPreferencesFromResource, because it looks up the connect-to item
				// that the XML adds.
				setPreferencesValues();
				getPreferenceScreen().findPreference(getString(R.string.settings_coach_unpair)).setOnPreferenceClickListener(this);
				Preference connect_to = getPreferenceScreen().findPreference(getString(R.string.settings_coach_connect_to));
				connect_to.setOnPreferenceClickListener(this);
				getPreferenceScreen().findPreference(getString(R.string.settings_coach_username)).setOnPreferenceChangeListener(this);
			}
		}

		// Advanced category
		PreferenceCategory advanced = new PreferenceCategory(this);
		advanced.setTitle(R.string.settings_coach_advanced);
        getPreferenceScreen().addPreference(advanced);


		CheckBoxPreference useAdvanced = new CheckBoxPreference(this);
        useAdvanced.setKey(PREFERENCE_COACH_USE_ADVANCED);
        useAdvanced.setTitle(R.string.settings_coach_use_advanced_title);
        useAdvanced.setSummary(R.string.settings_coach_use_advanced_summary);
        useAdvanced.setDefaultValue(false);
        // The advanced switch can only be toggled while the coach is enabled.
        useAdvanced.setEnabled(sCoachEnabled);
        advanced.addPreference(useAdvanced);
        
		// IP address for connection
		EditTextPreference pIP = new EditTextPreference(this);
		pIP.setKey(getString(R.string.settings_coach_connect_ip));
		pIP.setTitle(R.string.settings_coach_connect_ip_title);
		pIP.setSummary(R.string.settings_coach_connect_ip_summary);
		pIP.setOnPreferenceChangeListener(this);
		pIP.setOnPreferenceClickListener(this);
		pIP.getEditText().setInputType(19);
		String customAddress = mLifecycleManager.getSettingsManager().readStringPreference(getString(R.string.settings_coach_connect_ip));
		// The stored address is taken only while nothing is held yet, so an address accepted
		// earlier in this process wins over the stored one.
		if (customAddress != null && sCoachIP == null) {
		    // the address stored in an earlier run of the app
		    sCoachIP = customAddress;
		}
		if (customAddress == null) {
		    String ip = Util.getOwnInetAddress();
	        if (ip != null && ip.lastIndexOf(".") > 0) {
	            pIP.setText(ip.substring(0, ip.lastIndexOf(".") + 1));
	        }
		}
        pIP.setEnabled(isAdvanced);
        advanced.addPreference(pIP);

        // Server TCP port
        EditTextPreference pTcpPort = new EditTextPreference(this);
        pTcpPort.setKey(PREFERENCE_COACH_TCP_PORT);
        pTcpPort.setTitle(R.string.settings_coach_tcp_title);
        pTcpPort.setSummary(R.string.settings_coach_tcp_summary);
        // The default is whatever Server.TCP_PORT holds before a stored port replaces it below.
        pTcpPort.setDefaultValue(String.valueOf(Server.TCP_PORT));
        String port = mLifecycleManager.getSettingsManager().readStringPreference(PREFERENCE_COACH_TCP_PORT);
        // A stored port overwrites the static Server.TCP_PORT on every rebuild, so the field text
        // set next matches it.
        if (port != null) {
            Server.TCP_PORT = Integer.parseInt(port);
        }
        pTcpPort.setText(String.valueOf(Server.TCP_PORT));
        pTcpPort.setOnPreferenceChangeListener(this);
        pTcpPort.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        pTcpPort.setEnabled(isAdvanced);
        advanced.addPreference(pTcpPort);
        
		// Connect button
		Preference connect = new Preference(this);
		connect.setKey(PREFERENCE_COACH_ADVANCED_CONNECT);
		connect.setTitle(R.string.settings_coach_advaneced_connect_title);
		connect.setSummary(R.string.settings_coach_advaneced_connect_summary);
		connect.setOnPreferenceClickListener(this);
		// Connecting by address needs the advanced flag and a saved IP; a rejected IP entry is
		// never saved, so it leaves this item disabled.
		connect.setEnabled(isAdvanced && customAddress != null);
        advanced.addPreference(connect);
	}
	
    @Override
    public void onDestroy() {
        // Paired with the registration in onCreate, so later preference changes no longer call
        // back into this destroyed activity.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(mSharedPrefListener);
	    super.onDestroy();
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (SettingsManager.DEBUG) Log.d(TAG, "onActivityResult " + resultCode);
		// The connect and find flows both return RESULT_OK only after a connection was made; the
		// toast and connected flag follow the result, and the rebuild also picks up a coach name
		// that FindCoach stored.
		switch (requestCode) {
		case REQUEST_CONNECT:
		case REQUEST_FIND:
		    // Result code ok means the coach got connected
			if (resultCode == RESULT_OK) {
				Toast.makeText(this, R.string.message_coach_connected,
						Toast.LENGTH_LONG).show();
				connected = true;
			} else {
				connected = false;
				Toast.makeText(this, R.string.message_coach_retry_connect_text,
						Toast.LENGTH_LONG).show();
			}
			resetView();
			break;
		}
	}

	/** Handle button clicks depending on the state of the selected button. */
	public boolean onPreferenceClick(Preference preference) {
		// Ends with false only when the name dialog is shown in place of the action; the remaining
		// paths end with true.
		boolean handled = false;
		if (SettingsManager.DEBUG) Log.i(TAG, "onPreferenceClick(" + preference.getKey() + ")");
		// Works as a toggle: the same item disconnects when connected and otherwise starts
		// ConnectCoach with the stored coach name.
		if (preference.getKey().equals(getString(R.string.settings_coach_connect_to))) {
			// Connect to coach
			if (connected) {
				disconnectCoach();
			} else {
                // A network name for this device is needed before connecting or searching; without
                // one the non-cancelable name dialog opens and the action is dropped, so the user
                // has to tap again.
                if (mCoachManager.getName() == null) {
                    showDialog(DIALOG_ENTER_NAME);
                    return handled;
                }
				Intent intent = new Intent(this, ConnectCoach.class);
				intent.putExtra(ConnectCoach.EXTRA_COACH_NAME, sCoachName);
				startActivityForResult(intent, REQUEST_CONNECT);
			}
			handled = true;
		} else if (preference.getKey().equals(getString(R.string.settings_coach_unpair))) {
			// Unpair
			if (connected) {
				// Disconnect
				disconnectCoach();
			}
			// Clearing the stored name is what unpairs; the rebuild then shows the find screen.
			mLifecycleManager.getSettingsManager().savePreference(
					PREFERENCE_COACH_NAME, null);
			resetView();
			handled = true;
		} else if (preference.getKey().equals(getString(R.string.settings_coach_find))) {
            // Find coach services with a dialog
            if (mCoachManager.getName() == null) {
                showDialog(DIALOG_ENTER_NAME);
                return handled;
            }
			Intent intent = new Intent(this, FindCoach.class);
			startActivityForResult(intent, REQUEST_FIND);
			handled = true;
		} else if (preference.getKey().equals(getString(R.string.settings_coach_connect_ip))) {
            // Needed to show keyboard and select the content with single tap
            EditTextPreference p = (EditTextPreference) preference;
            // Puts the cursor after the existing text of the IP field.
            p.getEditText().setSelection(p.getEditText().getText().length());
            if (mCoachManager.getName() == null) {
                showDialog(DIALOG_ENTER_NAME);
                return handled;
            } else {
                handled = true;
            }
		} else if (preference.getKey().equals(PREFERENCE_COACH_ADVANCED_CONNECT)) {
	        // Connect to the address
            Intent intent = new Intent(this, ConnectCoach.class);
            // sCoachIP holds the last address accepted by the IP field, or the stored one.
            intent.putExtra(ConnectCoach.EXTRA_COACH_ADDRESS, sCoachIP);
            startActivityForResult(intent, REQUEST_CONNECT);
            handled = true;
	    } else {
            handled = true;
        }
		return handled;
	}

	/** Handle preference changes of enabling coach or username change. */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (SettingsManager.DEBUG) Log.i(TAG, "onPreferenceChange(" + preference + ", " + newValue + ")");
		// Returning true lets the new value be saved and shown; false keeps the old value.
		boolean result = false;
		
		if (preference.getKey().equals(PREFERENCE_COACH_ENABLED)) {
			result = true;
		} else if (preference.getKey().equals(
				getString(R.string.settings_coach_username))) {
			// The entered name goes straight to the network manager, where onPreferenceClick later
			// reads it back through getName().
			mCoachManager.setName((String)newValue);
			result = true;
		} else if (preference.getKey().equals(getString(R.string.settings_coach_connect_ip))) {
            if (!((String)newValue).matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
                Toast.makeText(this, R.string.message_coach_ip_incorrect, Toast.LENGTH_LONG).show();
                result = false;
            } else {
                sCoachIP = (String)newValue;
                result = true;
            }
		} else if (preference.getKey().equals(PREFERENCE_COACH_TCP_PORT)) {
		    // Check if correct format
            if (newValue != null && ((String)newValue).matches("\\d{1,5}")) {
                // A value of one to five digits takes effect at once, e.g. 8080 sets
                // Server.TCP_PORT to 8080; null or text such as 80a shows a toast and keeps the
                // old port.
                Server.TCP_PORT = Integer.parseInt((String) newValue);
                result = true;
            } else {
                Toast.makeText(this, R.string.message_coach_port_wrong, Toast.LENGTH_SHORT).show();
                result = false;
            }
	    }
		return result;
	}

	/** Create dialog that requests the user for name */
	@Override
	protected Dialog onCreateDialog(final int id) {
		// Only DIALOG_ENTER_NAME is known; any other id yields null.
		Dialog dialog = null;
		switch (id) {
		case (DIALOG_ENTER_NAME): {
			// Not cancelable, so OK is the only way out, and it opens the name entry through
			// showNameDialog.
			dialog = new AlertDialog.Builder(CoachPreferences.this)
					.setMessage(R.string.message_coach_enter_username)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int whichButton) {
									openPreference(getString(R.string.settings_coach_username));
								}

								private void openPreference(String key) {
								    // Opens the username preference of the current screen
								    CoachPreferences.this.showNameDialog();
								}
							})
					.setCancelable(false).create();
			break;
		}
		}
		return dialog;
	}

	/**
	 * Disconnects coach.
	 */
	private void disconnectCoach() {
		// Disconnect
		if (mCoachManager != null) {
            // The connection is closed and the title reset in place, without a full rebuild.
            mCoachManager.close();
		}
		connected = false;
        getPreferenceScreen().findPreference( getString(R.string.settings_coach_connect_to)).setTitle(getString(R.string.settings_coach_connect_to_title) + " " + stripCoachName(sCoachName));
		Toast.makeText(this, R.string.message_coach_disconnected, Toast.LENGTH_SHORT).show();
	}

    /**
     * Titles the connect-to item as a disconnect or connect action followed by the coach name
     * without its server prefix, and sets a matching status summary.
     */
    private void setPreferencesValues() {
        Preference connectTo = getPreferenceScreen().findPreference( getString(R.string.settings_coach_connect_to));
        if (connected) {
            connectTo.setTitle(getString(R.string.settings_coach_disconnect_title) + " " + stripCoachName(sCoachName));
        } else {
            connectTo.setTitle(getString(R.string.settings_coach_connect_to_title) + " " + stripCoachName(sCoachName));
        }
		connectTo.setSummary(connected ? R.string.message_coach_connected : R.string.message_coach_disconnected);
    }

	/**
	 * Simulates a tap on list position 1 of the current screen, the item that follows the enable
	 * checkbox placed first by its order -1; nothing happens while no screen is set.
	 */
	public void showNameDialog() {
	    PreferenceScreen screen = getPreferenceScreen(); 
	    if (screen != null) {
	        // Set the screen to click on the coach name
	        screen.onItemClick(null, null, 1, 0);
	    }
	}

	/**
	 * Strips the server prefix from the coach name
	 */
	public static String stripCoachName(final String name) {
	    // Returns an empty string for null, for the bare prefix or when nothing remains; a name
	    // starting with the prefix loses it, e.g. the prefix followed by coach1 gives coach1, and
	    // any other name comes back unchanged.
	    String strippedName = "";
	    if (name != null && !name.equals(Server.SERVER_PREFIX)) {
	        strippedName = name.startsWith(Server.SERVER_PREFIX) ? name.substring(Server.SERVER_PREFIX.length(), name.length()) : name;
	        if (strippedName.length() < 1) {
	            strippedName = "";
	        }
	    }
	    return strippedName;
	}
	
	/**
	 * Static readers through the LifecycleManager singleton, so other classes such as ConnectCoach
	 * can read coach settings without an instance of this activity.
	 */
	static public String getCoachName() {
	    return LifecycleManager.INSTANCE.getSettingsManager().readStringPreference(PREFERENCE_COACH_NAME);
	}

	static public boolean isCoachEnabled() {
		return LifecycleManager.INSTANCE.getSettingsManager().readBooleanPreference(PREFERENCE_COACH_ENABLED);
	}

    static public boolean isCoachAdvanced() {
        return LifecycleManager.INSTANCE.getSettingsManager().readBooleanPreference(PREFERENCE_COACH_USE_ADVANCED);
    }

    static public String getCoachIP() {
        return LifecycleManager.INSTANCE.getSettingsManager().readStringPreference(PREFERENCE_COACH_IP);
    }
}
