/*
 * Builds the sensor settings screen from an XML resource and wires the ANT entry according to
 * whether the device supports ANT. On supported devices a click opens the AntPreferences activity;
 * otherwise a click shows an alert whose HTML message has tappable links. prepareAntSettings binds
 * a switch to the ANT enable flag in AntPreferences and starts or stops the ANT display from
 * LifecycleManager as it changes, and runAntPreference opens the ANT options screen.
 */
package somo.android.settings;

import ac.core.LifecycleManager;
import ac.core.SettingsManager;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import somo.android.ant.AntPreferences;

import vc.core.R;

public class SensorsFragment extends PreferenceFragment {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    SettingsManager.setSharedPreferencesName(this);
		addPreferencesFromResource(R.xml.as_settings_sensors);		
		Preference antSettings = findPreference(getActivity().getString(R.string.settings_ant_enable));
		// If the XML has no ANT preference, the screen gets no ANT listener at all.
		if (antSettings != null) {
			if (AntPreferences.AntDetector.INSTANCE.isAntSupported(getActivity())) {
				enableAnt(antSettings);
			} else {
				disableAnt(antSettings);
			}
		}
	}
	
	
	private void enableAnt( Preference antSettings)
	{
		antSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				 final Intent optionsIntent = new Intent(getActivity(), AntPreferences.class);
				 getActivity().startActivity(optionsIntent);
				 return true;
			}	     
		});
	}

	private void disableAnt( Preference antSettings)
	{
		antSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				TextView message = new TextView(getActivity());
			message.setText(Html.fromHtml(getString(R.string.settings_ant_na_message)));
			// LinkMovementMethod makes the links in the HTML message respond to taps.
			message.setMovementMethod(LinkMovementMethod.getInstance());
			message.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);

			AlertDialog d1 = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.settings_ant_na_title)
					.setNegativeButton(R.string.ok, null) 
					.create();

			// Pads the message 20 px on the left and 10 px on the top, right and bottom inside the
			// dialog.
			d1.setView(message, 20, 10, 10, 10);

			d1.show();
			
				// Returning false leaves the click unconsumed, so the framework's own click
				// handling for the preference still runs.
				return false;
			}	     
		});
	}
	
		
	private void prepareAntSettings(Preference antSettings)
	{
    	// The cast requires the preference to be a SwitchPreference, or it throws
    	// ClassCastException.
    	final SwitchPreference enableAnt = ((SwitchPreference) antSettings);
    	enableAnt.setChecked(AntPreferences.isEnableAnt());
    	
    	enableAnt.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				boolean enableAnt = (Boolean) newValue;
				if (preference.getKey().equals(getString(R.string.settings_ant_enable)))
				{
					AntPreferences.setEnableAnt(enableAnt);
					if (enableAnt) {
						LifecycleManager.INSTANCE.getAntDisplay().start();
						runAntPreference();
					} else {
						LifecycleManager.INSTANCE.getAntDisplay().stop();
					}					
				}
				return true;
			}	     
		});
    	
    	enableAnt.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				 boolean clicked = false;
			     // When ANT is off the click is left unconsumed and no options screen opens.
			     if (AntPreferences.isEnableAnt())
			     {
			         runAntPreference();
			         clicked = true;
			     }
			     return clicked;
			}	     
		});
	}
	
	protected void runAntPreference()
	{
        final Intent optionsIntent = new Intent(getActivity(), AntPreferences.class);
        startActivity(optionsIntent);	   
	}
}
