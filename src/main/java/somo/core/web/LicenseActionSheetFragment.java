/*
 * Shows a list of license actions from R.array.license_context and maps the tapped position to an
 * action. Position 0 opens LicenseDialogFragment to enter a key. Position 1 checks the user
 * account and then requests a license in the background. Position 2 opens the shop page in a
 * browser. Reordering the array therefore changes which action runs.
 */
package somo.core.web;

import ac.core.DataScreen;
import ac.core.SettingsManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import somo.android.account.AccountPreferences;
import somo.common.ApplConfig;

import vc.core.R;

public class LicenseActionSheetFragment extends DialogFragment {
	private static final int BUTTON_ENTER_LICENSE = 0;
	private static final int BUTTON_REQUEST_LICENSE = 1;
	private static final int BUTTON_BUY_LICENSE = 2;
	
	private Activity mActivity;

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Kept in a field so the handler callback below can still start activities after this
		// method returns.
		mActivity = getActivity();
		
		return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.message_license_key) 
                .setItems(R.array.license_context, new DialogInterface.OnClickListener() { 
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	if (SettingsManager.DEBUG) Log.d(getTag(), "Context action="+whichButton);
                		
                		selectAction( whichButton);
                    }
                })
               .create();
		
	}
	
	private void  selectAction(int action) {
		
		switch (action) {
		case BUTTON_ENTER_LICENSE:
			// enter code
			DialogFragment newFragment = LicenseDialogFragment.newInstance( R.string.message_license_key, false);
			newFragment.show(getFragmentManager(), getTag());	
			break;
		case BUTTON_REQUEST_LICENSE:
			// Requesting a license needs a connected sensor's address; without one the user is
			// prompted to connect.
			if (ApplConfig.getSensorAddress() != null) {
				
				CheckUserAsyncTask task = new CheckUserAsyncTask(getActivity(), new Handler() {
					
					public void handleMessage(Message msg) {
						int status = msg.what;
						
						// Status 2 or 3 sends the user to account settings, 4 starts the license
						// request, and any other status is ignored.
						switch (status) {
						
						case 2:
						case 3:
							// check user
							mActivity.startActivity(new Intent(mActivity, AccountPreferences.class));
							break;
						case 4: 
							// get license code
							RequestLicenseAsyncTask task =  new RequestLicenseAsyncTask(mActivity);
							task.execute();
							break;
						default:

						}
					};					
				});
				task.execute();
			} else {
				DataScreen.displayAlert_ConnectPrompt(mActivity);
				
			}
			break;
		case BUTTON_BUY_LICENSE:
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://shop.example"));
			mActivity.startActivity(browserIntent);
			break;
		}
	}

}
