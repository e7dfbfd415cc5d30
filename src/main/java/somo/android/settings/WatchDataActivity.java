/*
 * Shows WatchDataFragment as the whole content of a PreferenceActivity, replacing whatever
 * android.R.id.content holds each time onCreate runs.
 */
package somo.android.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class WatchDataActivity extends PreferenceActivity {
	private String TAG = "WatchDataActivity";
	private WatchDataFragment mWatchDataFragment;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWatchDataFragment = new WatchDataFragment();
		getFragmentManager().beginTransaction().replace(android.R.id.content, mWatchDataFragment).commit();
	}
}
