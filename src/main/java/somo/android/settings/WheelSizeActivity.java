/*
 * Shows the wheel-size settings by putting a new WheelSizeFragment in place of the activity's
 * content view.
 */
package somo.android.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Hosts WheelSizeFragment as the whole content.
 */
public class WheelSizeActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs on every creation, so a recreated activity replaces any restored fragment with a
		// fresh one.
		getFragmentManager().beginTransaction().replace(android.R.id.content, new WheelSizeFragment()).commit();
	}
}
