/*
 * Hosts WatchFragment as the activity's whole content and passes on the colour picker callbacks it
 * receives, so a colour chosen in the picker reaches the fragment's onColorSelected. Only the
 * three dialog ids that WatchFragment defines are forwarded; any other id is ignored.
 */
package somo.android.settings;

import afzkl.development.colorpickerview.dialog.ColorPickerDialogFragment;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class WatchListActivity extends PreferenceActivity implements
		ColorPickerDialogFragment.ColorPickerDialogListener {
	/**
	 * Kept so the colour callbacks can reach the fragment created in onCreate.
	 */
	private WatchFragment mWatchFragment;
	private String TAG = "WatchListActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWatchFragment = new WatchFragment();
		// replace puts the fragment into the root content view, swapping out whatever was there.
		getFragmentManager().beginTransaction().replace(android.R.id.content, mWatchFragment).commit();
	}

	@Override
	public void onColorSelected(int dialogId, int color) {
		switch (dialogId) {
		case WatchFragment.PREF_TEXT_COLOUR_ID:
			mWatchFragment.onColorSelected(dialogId,color);
			break;
		case WatchFragment.PREF_BACKGROUND_COLOUR_ID:
			mWatchFragment.onColorSelected(dialogId,color);
			break;
		case WatchFragment.PREF_HEADER_COLOUR_ID:
			mWatchFragment.onColorSelected(dialogId,color);
			break;
		}
	}

	@Override
	public void onDialogDismissed(int dialogId) {
		switch (dialogId) {
		case WatchFragment.PREF_TEXT_COLOUR_ID:
			mWatchFragment.onDialogDismissed(dialogId);
			break;
		case WatchFragment.PREF_BACKGROUND_COLOUR_ID:
			mWatchFragment.onDialogDismissed(dialogId);
			break;
		case WatchFragment.PREF_HEADER_COLOUR_ID:
			mWatchFragment.onDialogDismissed(dialogId);
			break;
		}
	}
}
