/*
 * Shows the sensor settings fragment as the activity's only content.
 */
package somo.android.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Hosts SensorsFragment as the whole content.
 */
public class SensorsListActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// replace removes any fragment already in the content container before adding the new one.
		getFragmentManager().beginTransaction().replace(android.R.id.content, new SensorsFragment()).commit();
	}
}
