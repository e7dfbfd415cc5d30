/*
 * Lets the user choose which speed, distance, cadence, heart-rate and power values appear on the
 * watch, using boolean preferences from an XML screen. onCreate inflates the screen, onStart
 * attaches this fragment as change listener to thirteen preferences, and each change is forwarded
 * to WatchSettings.editStatsShown with a flag for that stat and also written to SharedPreferences
 * under the same key. resetData is static and works on WatchSettings alone, without needing a
 * fragment instance.
 */
package somo.android.settings;

import ac.core.SettingsManager;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import somo.common.view.WatchSettings;

import vc.core.R;

public class WatchDataFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        SettingsManager.setSharedPreferencesName(this);
		addPreferencesFromResource(R.xml.as_settings_watch_data_select);
	}
	
	/**
	 * Listeners are attached in onStart rather than onCreate, so they are set again each time the
	 * fragment restarts; setting the same listener again just replaces the previous one.
	 */
	@Override
	public void onStart() {
		super.onStart();
		setListeners();
	}
	
    /**
     * Each lookup assumes the key exists in as_settings_watch_data_select; if findPreference
     * returns null the call throws a NullPointerException and the listeners after it are not set.
     */
    private void setListeners() {
    	getPreferenceScreen().findPreference(getString(R.string.settings_watch_speed_spot_key)).setOnPreferenceChangeListener(this);
    	getPreferenceScreen().findPreference(getString(R.string.settings_watch_speed_average_key)).setOnPreferenceChangeListener(this);
    	getPreferenceScreen().findPreference(getString(R.string.settings_watch_speed_max_key)).setOnPreferenceChangeListener(this);
    	getPreferenceScreen().findPreference(getString(R.string.settings_watch_distance_spot_key)).setOnPreferenceChangeListener(this);
    	getPreferenceScreen().findPreference(getString(R.string.settings_watch_cadence_spot_key)).setOnPreferenceChangeListener(this);
    	getPreferenceScreen().findPreference(getString(R.string.settings_watch_cadence_average_key)).setOnPreferenceChangeListener(this);
    	getPreferenceScreen().findPreference(getString(R.string.settings_watch_cadence_max_key)).setOnPreferenceChangeListener(this);
    	getPreferenceScreen().findPreference(getString(R.string.settings_watch_heartrate_spot_key)).setOnPreferenceChangeListener(this);
    	getPreferenceScreen().findPreference(getString(R.string.settings_watch_heartrate_average_key)).setOnPreferenceChangeListener(this);
    	getPreferenceScreen().findPreference(getString(R.string.settings_watch_heartrate_max_key)).setOnPreferenceChangeListener(this);
    	getPreferenceScreen().findPreference(getString(R.string.settings_watch_power_spot_key)).setOnPreferenceChangeListener(this);
    	getPreferenceScreen().findPreference(getString(R.string.settings_watch_power_average_key)).setOnPreferenceChangeListener(this);
    	getPreferenceScreen().findPreference(getString(R.string.settings_watch_power_max_key)).setOnPreferenceChangeListener(this);
    }
	
    /**
     * Finds the changed key in an if-else chain and passes editStatsShown a distinct power of two
     * per stat: speed 1, 2, 4; distance 8; cadence 16, 32, 64; heart rate 128, 256, 512; power
     * 1024, 2048, 4096, each triple being spot, average and max. For example, switching cadence
     * average on calls editStatsShown(32, true). newValue must be a Boolean or the cast throws
     * ClassCastException.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
    	if (preference.getKey().equals(getString(R.string.settings_watch_speed_spot_key))) {
    		WatchSettings.editStatsShown(1, (Boolean)newValue);
    		// The value is also committed under the key straight away; commit() writes
    		// synchronously, before the preference itself stores the accepted value.
    		preference.getEditor().putBoolean(getString(R.string.settings_watch_speed_spot_key), (Boolean)newValue).commit();
    	} else if (preference.getKey().equals(getString(R.string.settings_watch_speed_average_key))){
    		WatchSettings.editStatsShown(2, (Boolean)newValue);
    		preference.getEditor().putBoolean(getString(R.string.settings_watch_speed_average_key), (Boolean)newValue).commit();
    	} else if (preference.getKey().equals(getString(R.string.settings_watch_speed_max_key))) {
    		WatchSettings.editStatsShown(4, (Boolean)newValue);
    		preference.getEditor().putBoolean(getString(R.string.settings_watch_speed_max_key), (Boolean)newValue).commit();
    	} else if (preference.getKey().equals(getString(R.string.settings_watch_distance_spot_key))){
    		WatchSettings.editStatsShown(8, (Boolean)newValue);
    		preference.getEditor().putBoolean(getString(R.string.settings_watch_distance_spot_key), (Boolean)newValue).commit();
    	} else if (preference.getKey().equals(getString(R.string.settings_watch_cadence_spot_key))){
    		WatchSettings.editStatsShown(16, (Boolean)newValue);
    		preference.getEditor().putBoolean(getString(R.string.settings_watch_cadence_spot_key), (Boolean)newValue).commit();
    	} else if (preference.getKey().equals(getString(R.string.settings_watch_cadence_average_key))){
    		WatchSettings.editStatsShown(32, (Boolean)newValue);
    		preference.getEditor().putBoolean(getString(R.string.settings_watch_cadence_average_key), (Boolean)newValue).commit();
    	} else if (preference.getKey().equals(getString(R.string.settings_watch_cadence_max_key))){
    		WatchSettings.editStatsShown(64, (Boolean)newValue);
    		preference.getEditor().putBoolean(getString(R.string.settings_watch_cadence_max_key), (Boolean)newValue).commit();
    	} else if (preference.getKey().equals(getString(R.string.settings_watch_power_spot_key))){
    		WatchSettings.editStatsShown(1024, (Boolean)newValue);
    		preference.getEditor().putBoolean(getString(R.string.settings_watch_power_spot_key), (Boolean)newValue).commit();
    	} else if (preference.getKey().equals(getString(R.string.settings_watch_power_average_key))){
    		WatchSettings.editStatsShown(2048, (Boolean)newValue);
    		preference.getEditor().putBoolean(getString(R.string.settings_watch_power_average_key), (Boolean)newValue).commit();
    	} else if (preference.getKey().equals(getString(R.string.settings_watch_power_max_key))){
    		WatchSettings.editStatsShown(4096, (Boolean)newValue);
    		preference.getEditor().putBoolean(getString(R.string.settings_watch_power_max_key), (Boolean)newValue).commit();
    	} else if(preference.getKey().equals(getString(R.string.settings_watch_heartrate_spot_key))){
    		WatchSettings.editStatsShown(128, (Boolean)newValue);
    		preference.getEditor().putBoolean(getString(R.string.settings_watch_heartrate_spot_key), (Boolean)newValue).commit();
    	}else if(preference.getKey().equals(getString(R.string.settings_watch_heartrate_average_key))){
    		WatchSettings.editStatsShown(256, (Boolean)newValue);
    		preference.getEditor().putBoolean(getString(R.string.settings_watch_heartrate_average_key), (Boolean)newValue).commit();
    	}else if(preference.getKey().equals(getString(R.string.settings_watch_heartrate_max_key))){
    		WatchSettings.editStatsShown(512, (Boolean)newValue);
    		preference.getEditor().putBoolean(getString(R.string.settings_watch_heartrate_max_key), (Boolean)newValue).commit();
    	}

    	// Returns true for every key, including any not matched above, so the preference always
    	// accepts and stores the new value.
    	return true;
    }
    
    // Restores the default set of stats shown on the watch; only the spot values are on.
    public static void resetData() {
    	// Only WatchSettings is updated; the booleans in SharedPreferences written by
    	// onPreferenceChange keep their old values. With the flags used above, the ones set true
    	// are 1, 8, 16, 128 and 1024.
    	WatchSettings.editStatsShown(1, true);
    	WatchSettings.editStatsShown(2, false);
    	WatchSettings.editStatsShown(4, false);
    	WatchSettings.editStatsShown(8, true);
    	WatchSettings.editStatsShown(16, true);
    	WatchSettings.editStatsShown(32, false);
    	WatchSettings.editStatsShown(64, false);
    	WatchSettings.editStatsShown(128, true);
    	WatchSettings.editStatsShown(256, false);
    	WatchSettings.editStatsShown(512, false);
    	WatchSettings.editStatsShown(1024, true);
    	WatchSettings.editStatsShown(2048, false);
    	WatchSettings.editStatsShown(4096, false);
    }
}
