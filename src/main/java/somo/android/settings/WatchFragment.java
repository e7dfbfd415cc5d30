/*
 * Shows the watch display settings and keeps three copies of each value in step: every change is
 * pushed at once into WatchSettings, committed to the preference's shared preferences, and shown
 * on screen. List preferences carry numeric strings and get a summary made of their entry label
 * plus a suffix string. Colour preferences open a ColorPickerDialogFragment whose result comes
 * back through onColorSelected. onCreate builds a GoogleApiClient for the Wearable API, onStart
 * wires listeners, refreshes summaries and connects, onConnected sends a DataMap to the data layer
 * from a worker thread, and onStop disconnects. Two confirmation dialogs reset either the colours
 * or all settings.
 */
package somo.android.settings;

import ac.core.SettingsManager;

import afzkl.development.colorpickerview.dialog.ColorPickerDialogFragment;
import afzkl.development.colorpickerview.preference.ColorPreference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import somo.common.view.WatchSettings;

import vc.core.R;

public class WatchFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
		ColorPickerDialogFragment.ColorPickerDialogListener,
        Preference.OnPreferenceClickListener{
	
	private static final String TAG = "WatchFragment";
	/**
	 * Built in onCreate, connected in onStart and disconnected in onStop; SendToDataLayerThread
	 * reads it from another thread to make its blocking calls.
	 */
	private GoogleApiClient mGoogleClient;

	/**
	 * Dialog ids passed to ColorPickerDialogFragment.newInstance and matched in onColorSelected to
	 * tell the three colour preferences apart, so the three values must stay distinct.
	 */
	public static final int PREF_TEXT_COLOUR_ID = 0;

	public static final int PREF_BACKGROUND_COLOUR_ID = 1;

	public static final int PREF_HEADER_COLOUR_ID = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SettingsManager.setSharedPreferencesName(this);
		
		addPreferencesFromResource(R.xml.as_settings_watch);
		// Callbacks go to onConnected and onConnectionFailed on this fragment; the client does not
		// connect until onStart.
		mGoogleClient = new GoogleApiClient.Builder(this.getActivity())
		.addApi(Wearable.API)
		.addConnectionCallbacks(this)
		.addOnConnectionFailedListener(this)
		.build();
	}

	@Override
	public void onStart(){
		super.onStart();
		// Listeners must be attached before the user can change anything, and the list summaries
		// are rebuilt from the stored values each time the fragment starts.
		setListeners();
		

		initListPreference();

		// Connecting is asynchronous; once it succeeds, onConnected sends the start message to the
		// watch.
		mGoogleClient.connect();
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}
	@Override
	public void onConnected(Bundle connectionHint) {
		openWatchApp();
	}
	
	@Override
	public void onStop() {
			// Pairs with connect() in onStart so the client is released while the fragment is
			// stopped.
			if(mGoogleClient != null && mGoogleClient.isConnected())
			{
			     mGoogleClient.disconnect();
			}
		super.onStop();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		
	}
	@Override
	public void onConnectionFailed(ConnectionResult result) {

	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Each branch matches the key against its string resource; the value is a Boolean for the
		// two on/off entries and a String for the two list entries.
		if (preference.getKey().equals(getString(R.string.settings_watch_auto_scroll_key))) {
			WatchSettings.setAutoScroll((Boolean)newValue);//live update
			// Written and committed here as well as in the store the framework makes when this
			// method returns true.
			preference.getEditor().putBoolean(getString(R.string.settings_watch_auto_scroll_key), (Boolean)newValue).commit();

			
		} else if (preference.getKey().equals(getString(R.string.settings_watch_scroll_delay_key))) {
			// The list's entry values must be numeric strings, otherwise Integer.valueOf throws
			// NumberFormatException.
			int newIntValue = Integer.valueOf((String) newValue);

			WatchSettings.setScrollDelay(newIntValue);//live update
			preference.getEditor().putString(getString(R.string.settings_watch_scroll_delay_key), (String)newValue).commit();
			
			// summary
			ListPreference tempPref = (ListPreference) preference;
			// newValue must be one of the list's entry values so findIndexOfValue gives a valid
			// index into the parallel entries array; the summary then reads as the chosen label, a
			// space, and the suffix string.
			int index = tempPref.findIndexOfValue((String) newValue );
			CharSequence[] entries = tempPref.getEntries();
			tempPref.setSummary(entries[index] + " " + getString(R.string.settings_watch_scroll_delay_summary2));
		}
		 else if (preference.getKey().equals(getString(R.string.settings_watch_screen_timeout_key))) {
			WatchSettings.setScreenTimeoutEnabled((Boolean)newValue);//live update
			preference.getEditor().putBoolean(getString(R.string.settings_watch_screen_timeout_key), (Boolean)newValue).commit();

			
		} else if (preference.getKey().equals(getString(R.string.settings_watch_screen_timeout_delay_key))) {
			int newIntValue = Integer.valueOf((String) newValue);

			WatchSettings.setScreenTimeoutDelay(newIntValue);//live update
			preference.getEditor().putString(getString(R.string.settings_watch_screen_timeout_delay_key), (String)newValue).commit();
			
			// summary
			ListPreference tempPref = (ListPreference) preference;
			int index = tempPref.findIndexOfValue((String) newValue );
			CharSequence[] entries = tempPref.getEntries();
			tempPref.setSummary(entries[index] + " " + getString(R.string.settings_watch_screen_timeout_delay_summary2));
		}
		
		// Returning true lets the framework store the new value and refresh the preference.
		return true;
	}

	// ******************* OnPreferenceClickListener Callback ***********************

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Only the two reset entries are handled here; returning false for any other key leaves
		// its click to the framework's default handling.
		boolean handled = true;
		if (preference.getKey().equals(getString(R.string.settings_watch_reset_wear_colour_key))) {
			Dialog resetColourDialog = createWearColourResetDialog();
			resetColourDialog.show();	
		} else if (preference.getKey().equals(getString(R.string.settings_watch_reset_wear_key))) {
			Dialog resetDialog = createWearResetDialog();
			resetDialog.show();	
		}else{
			handled = false;
		}
		return handled;
	}

	/**
	 * Raised by one on every openWatchApp call and sent with the message, so each put carries
	 * content that differs from the last even when the title and body are the same.
	 */
	private int count;

	{
		 count = 0;
	}
	/**
	 * Called from onConnected; the blocking data layer calls are handed to a new
	 * SendToDataLayerThread instead of running on the caller's thread.
	 */
	public void openWatchApp(){
			String WEARABLE_START_PATH = "/wearable_start_app";
			DataMap notifyWearable = new DataMap();
			notifyWearable.putString("title", "Notification Title");
			notifyWearable.putString("body", "Start now?");
			// Pre-increment, so the first message sends 1, the second 2, and so on for this
			// fragment instance.
			notifyWearable.putInt("test", ++count);
			new SendToDataLayerThread(WEARABLE_START_PATH,notifyWearable).start();
	}

	// ****************** Data Layer API Code **************************

	// send DataMap message inside data thread
    // puts the data item once for every node connected to the wearable api
	class SendToDataLayerThread extends Thread {
		/**
		 * Path and payload are set at construction and only read by run.
		 */
		String path;
		DataMap dataMap;
		// Constructor for sending data objects to the data layer
		SendToDataLayerThread(String p, DataMap data) {
			path = p;
			dataMap = data;
		}

		@Override
		public void run() {
			// await() blocks until the node list arrives, which is why this runs on its own
			// thread; with no connected node the loop body never runs and nothing is put.
			NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mGoogleClient).await();
			for (Node node : nodes.getNodes()) {
				// Construct a DataRequest and send over the data layer
				PutDataMapRequest putDMR = PutDataMapRequest.create(path);
				putDMR.getDataMap().putAll(dataMap);
				PutDataRequest request = putDMR.asPutDataRequest();
				DataApi.DataItemResult result = Wearable.DataApi.putDataItem(mGoogleClient, request).await();
				 
				// The outcome is only logged, and only when SettingsManager.DEBUG is set; a
				// failure is not retried or shown to the user.
				if (result.getStatus().isSuccess()) {
					if (SettingsManager.DEBUG) {
						Log.v("myTag", "DataMap: " + dataMap + " sent to: " + node.getDisplayName());
					}
				} else {
					if (SettingsManager.DEBUG) {
						// Log an error
						Log.v("myTag", "ERROR: failed to send DataMap");
					}
				}
			}
		}
	}

	/**
	 * Sets each list summary from the currently selected entry label plus its suffix string, the
	 * same format onPreferenceChange writes after a change.
	 */
	private void initListPreference(){
		/*
		 * Update list preference summary
		 */
		ListPreference tempPref = (ListPreference)this.getPreferenceScreen().findPreference(getString(R.string.settings_watch_scroll_delay_key));
		tempPref.setSummary(tempPref.getEntry() + " " + getString(R.string.settings_watch_scroll_delay_summary2));
		
		/*
		 * Screen Timeout
		 */
		ListPreference tempPref2 = (ListPreference)this.getPreferenceScreen().findPreference(getString(R.string.settings_watch_screen_timeout_delay_key));
		tempPref2.setSummary(tempPref2.getEntry() + " " + getString(R.string.settings_watch_screen_timeout_delay_summary2));
	}

	
	/*
	 * Add listeners to preference objects
	 */
	private  void setListeners(){
		// These four send value changes to onPreferenceChange; each key must exist in
		// as_settings_watch.xml or findPreference returns null.
		this.getPreferenceScreen().findPreference(getString(R.string.settings_watch_auto_scroll_key)).setOnPreferenceChangeListener(this);
		this.getPreferenceScreen().findPreference(getString(R.string.settings_watch_scroll_delay_key)).setOnPreferenceChangeListener(this);
		this.getPreferenceScreen().findPreference(getString(R.string.settings_watch_screen_timeout_key)).setOnPreferenceChangeListener(this);
		this.getPreferenceScreen().findPreference(getString(R.string.settings_watch_screen_timeout_delay_key)).setOnPreferenceChangeListener(this);


		/*
		 * Colour settings open the colour picker dialog directly
		 */
		// Text
		ColorPreference pref_text = (ColorPreference) findPreference(getString(R.string.settings_watch_text_colour_key));
		// Replaces the preference's own dialog: the picker opens with the current colour and
		// PREF_TEXT_COLOUR_ID, and the chosen colour comes back through the hosting activity's
		// onColorSelected, which WatchListActivity forwards to this fragment.
		pref_text.setOnShowDialogListener(new ColorPreference.OnShowDialogListener() {
			
			@Override
			public void onShowColorPickerDialog(String title, int currentColor) {
				ColorPickerDialogFragment dialog;
				dialog = ColorPickerDialogFragment
						.newInstance(PREF_TEXT_COLOUR_ID, "Color Picker", null, currentColor, false);

			    dialog.show(getFragmentManager(), "pre_dialog");

			}
		});

		// Background
		ColorPreference pref_bckgrnd = (ColorPreference) findPreference(getString(R.string.settings_watch_background_colour_key));
		// Same as the text colour listener, with PREF_BACKGROUND_COLOUR_ID as the dialog id.
		pref_bckgrnd.setOnShowDialogListener(new ColorPreference.OnShowDialogListener() {
			
			@Override
			public void onShowColorPickerDialog(String title, int currentColor) {
				ColorPickerDialogFragment dialog;
				dialog = ColorPickerDialogFragment
						.newInstance(PREF_BACKGROUND_COLOUR_ID, "Color Picker", null, currentColor, false);

			    dialog.show(getFragmentManager(), "pre_dialog");				
			}
		});
		//Header
		ColorPreference pref_header = (ColorPreference) findPreference(getString(R.string.settings_watch_header_colour_key));
		// Same again for the header colour, with PREF_HEADER_COLOUR_ID.
		pref_header.setOnShowDialogListener(new ColorPreference.OnShowDialogListener() {
			
			@Override
			public void onShowColorPickerDialog(String title, int currentColor) {
				ColorPickerDialogFragment dialog;
				dialog = ColorPickerDialogFragment
						.newInstance(PREF_HEADER_COLOUR_ID, "Color Picker", null, currentColor, false);

			    dialog.show(getFragmentManager(), "pre_dialog");				
			}
		});
		
		// The two reset entries go to onPreferenceClick, which opens the matching confirmation
		// dialog.
		this.getPreferenceScreen().findPreference(getString(R.string.settings_watch_reset_wear_colour_key)).setOnPreferenceClickListener(this);
		this.getPreferenceScreen().findPreference(getString(R.string.settings_watch_reset_wear_key)).setOnPreferenceClickListener(this);
	}

	@Override
	public void onColorSelected(int dialogId, int color) {
		// Each case updates the colour preference shown on screen, commits the int under the same
		// key, then pushes the colour live to WatchSettings; an unknown dialogId changes nothing.
		switch (dialogId) {
		case PREF_TEXT_COLOUR_ID:
			ColorPreference pref_text = (ColorPreference) findPreference(getString(R.string.settings_watch_text_colour_key));
			pref_text.saveValue(color);
			pref_text.getEditor().putInt(getString(R.string.settings_watch_text_colour_key), color).commit();
			WatchSettings.setTextColour(color);
			break;
		case PREF_BACKGROUND_COLOUR_ID:
			ColorPreference pref_bckgrnd = (ColorPreference) findPreference(getString(R.string.settings_watch_background_colour_key));
			pref_bckgrnd.saveValue(color);
			pref_bckgrnd.getEditor().putInt(getString(R.string.settings_watch_background_colour_key), color).commit();
			WatchSettings.setBackgroundColour(color);
			break;
		case PREF_HEADER_COLOUR_ID:
			ColorPreference pref_header = (ColorPreference) findPreference(getString(R.string.settings_watch_header_colour_key));
			pref_header.saveValue(color);
			pref_header.getEditor().putInt(getString(R.string.settings_watch_header_colour_key), color).commit();
			WatchSettings.setHeaderColour(color);
			break;
		}
		
		
	}

	@Override
	public void onDialogDismissed(int dialogId) {
		
	}
	
	/**
	 * OK runs watchMasterReset and shows the success or failure message chosen by its result;
	 * Cancel only closes the dialog.
	 */
	private Dialog createWearResetDialog(){
		Dialog resetDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.settings_watch_reset_wear_settings_title)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            	
            	Toast.makeText(getActivity(),watchMasterReset() ? R.string.settings_watch_reset_message_ok:R.string.settings_watch_reset_message_failed, Toast.LENGTH_SHORT).show();
                
                }
            }
        )
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                }
            }
        )
        .setMessage(R.string.settings_watch_reset_message)
        .create();
        return resetDialog;
	}
	
	/**
	 * Same pattern as the full reset dialog, but OK runs only resetColours.
	 */
	private Dialog createWearColourResetDialog(){
		Dialog resetColourDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.settings_watch_reset_wear_colour_title)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            	Toast.makeText(getActivity(), resetColours() ? R.string.settings_watch_colour_reset_message_ok:R.string.settings_watch_colour_reset_message_failed, Toast.LENGTH_SHORT).show();
            }
        })
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        })
        .setMessage(R.string.settings_watch_colour_reset_message)
        .create();
		return resetColourDialog;
		
	}
	
    /*
     * Reset all Wear settings and data
     */
	
	private boolean watchMasterReset(){
        Context context= getActivity();
        // The editor comes from the screen's own shared preferences, the same store the
        // preferences write to.
        SharedPreferences prefs = this.getPreferenceScreen().getSharedPreferences();
        SharedPreferences.Editor assetEditor = prefs.edit();
        assetEditor.clear();
        
        /* re-apply defaults from xml/as_settings_watch.xml */
        PreferenceManager.setDefaultValues(context, R.xml.as_settings_watch, true);
        
		assetEditor.commit();
		
		/*
		 * remove all views and re apply settings/xml
		 */
		this.getPreferenceScreen().removeAll();
        addPreferencesFromResource(R.xml.as_settings_watch);
        setListeners();
		// Pushes fixed values into WatchSettings and resets the colours, since rebuilding the
		// screen alone does not change the live values.
		resetSettings();
		initListPreference();

		if(SettingsManager.DEBUG){
        	Log.i(TAG, "watchMasterReset() - OK");
		}
		
        return true;
	}
	
	/**
	 * Live values applied after a full reset: auto scroll and screen timeout on, delays of 1000
	 * and 15000, the fixed colours, and a reset of the data held by WatchDataFragment.
	 */
	private void resetSettings(){
		WatchSettings.setAutoScroll(true);
		WatchSettings.setScrollDelay(1000);
        WatchSettings.setScreenTimeoutEnabled(true);
        WatchSettings.setScreenTimeoutDelay(15000);
		resetColours();
		WatchDataFragment.resetData();
	}
	
    /**
     * Each fixed colour goes through onColorSelected, so it is saved in its preference, committed
     * and applied live in one step; the method returns true in every case, so the colour reset
     * dialog always shows its success message.
     */
    public boolean resetColours(){
    	onColorSelected(PREF_TEXT_COLOUR_ID,0xFFFC4C02);
		onColorSelected(PREF_HEADER_COLOUR_ID,0xFFAAAAAA);
		onColorSelected(PREF_BACKGROUND_COLOUR_ID,0xFF00003E);
		return true;
    }

}
