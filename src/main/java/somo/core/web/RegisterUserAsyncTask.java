/*
 * Registers the user through FileUploader on a background thread while a progress dialog is shown.
 * Server code 100 maps to RESULT_OK, 200 to RESULT_WRONG_PASSWORD, and any other code to
 * RESULT_FAIL. A CommunicationException maps to RESULT_NO_CONNECTION. onPostExecute shows a result
 * dialog whose OK button sends the code to the handler. On success the handler also receives
 * RESULT_OK immediately, so it sees that code twice.
 */
package somo.core.web;

import ac.core.LifecycleManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;

import vc.core.R;

public class RegisterUserAsyncTask extends AsyncTask<String, Integer, Integer> {
	public static final int RESULT_OK = 2;
	public static final int RESULT_WRONG_PASSWORD = 20;
	public static final int RESULT_FAIL = 3;
	public static final int RESULT_NO_CONNECTION = 1;

	
	private Activity mActivity;
	private ProgressDialog mProgress;
	private Handler mHandler;

	public RegisterUserAsyncTask(Activity context, Handler handler) {
		mActivity = context;
		mHandler = handler;
	}

	/**
	 * Closes any progress dialog left from an earlier run before showing a new one.
	 */
	protected void onPreExecute() {
		if (mProgress != null) {
			mProgress.dismiss();
		}

		mProgress = ProgressDialog.show(mActivity, null, mActivity.getString(R.string.triplist_progress_registration));
	}

	@Override
	protected Integer doInBackground(String... params) {
		FileUploader webService = LifecycleManager.INSTANCE.getFileUploader();
		try {
			int result = webService.registerUser();
			if (result == 100) {
				// success
				return RESULT_OK;
			} else if (result == 200) {
				// wrong password
				return RESULT_WRONG_PASSWORD;
			}
			return RESULT_FAIL;
		} catch (CommunicationException e) {
			// no connection
			return RESULT_NO_CONNECTION;
		}
	}

	@Override
	protected void onPostExecute(final Integer result) {

		if (mProgress != null) {
			mProgress.dismiss();
			mProgress = null;
		}
		switch (result) {
		case RESULT_NO_CONNECTION:
			showSimpleDialog(R.string.triplist_upload_fail_connection, result);
			break;
		case RESULT_FAIL:
		// Both a generic failure and a wrong password show the wrong-password message.
		case RESULT_WRONG_PASSWORD:
			showSimpleDialog(R.string.triplist_wrong_password, result);
			break;
		case RESULT_OK:
			showSimpleDialog(R.string.triplist_registration_ok, result);
			
			mHandler.obtainMessage(RESULT_OK).sendToTarget();
			
			break;
		default:
			break;
		}
	}
	/**
	 * The result code becomes the message's what value, and only the OK button sends it.
	 * Dismissing the dialog with back sends nothing.
	 */
	private void showSimpleDialog(int messageID, final int result) {
        new AlertDialog.Builder(mActivity)
        .setTitle(R.string.triplist_registration_title)
        .setMessage(messageID)
        .setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int which) {
                    	
                    	mHandler.obtainMessage(result).sendToTarget();
                    }
                }).setCancelable(true).show();
	}
}
