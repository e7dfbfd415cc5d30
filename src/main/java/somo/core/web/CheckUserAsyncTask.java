/*
 * Runs a remote user check through the shared file uploader on a background thread while a
 * progress dialog is shown. It turns the HTTP status into one of the RESULT codes and posts that
 * code as the message's what value to the caller's handler. A connection failure also shows an
 * alert before the message is sent. The dialog is created in onPreExecute, relabeled through
 * publishProgress and dismissed in onPostExecute.
 */
package somo.core.web;

import ac.core.LifecycleManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.net.HttpURLConnection;

import vc.core.R;

/**
 * The <code>CheckUserAsyncTask</code> sends check user remote call in the
 * background of the UI application
 */
public class CheckUserAsyncTask extends AsyncTask<Object, Integer, Integer> {

	private static final String TAG = CheckUserAsyncTask.class.getSimpleName();

	public static final int RESULT_NO_CONNECTION = 1;
	public static final int RESULT_USER_NOT_REGISTERED = 2;
	public static final int RESULT_WRONG_PASSWORD = 3;
	public static final int RESULT_OK = 4;

	private final Activity mActivity;
	private final Handler mHandler;
	private ProgressDialog mProgress;

	public CheckUserAsyncTask(Activity context, Handler handlerAfter) {
		mActivity = context;
		mHandler = handlerAfter;
	}

	@Override
	protected void onPreExecute() {
		if (mProgress != null) {
			mProgress.dismiss();
		}
		mProgress = ProgressDialog.show(mActivity,
				mActivity.getString(R.string.message_license_key),
				mActivity.getString(R.string.triplist_connecting_server));
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (mProgress != null) {
			// values[0] is a string resource id, as sent by doInBackground.
			mProgress.setMessage(mActivity.getString(values[0]));
		}
	}

	@Override
	protected Integer doInBackground(Object... values) {
		FileUploader fileUploader = LifecycleManager.INSTANCE.getFileUploader();

		Integer result = RESULT_OK;

		try {

			publishProgress(R.string.triplist_progress_check_user);

			int res = fileUploader.checkUser();

			Log.d(TAG, "checkUser: " + res);

			// A 300 status means the user is not registered; any status other than 200 and 300
			// keeps RESULT_OK.
			if (res == HttpURLConnection.HTTP_OK) {
				result = RESULT_WRONG_PASSWORD;
			} else if (res == HttpURLConnection.HTTP_MULT_CHOICE) {
				result = RESULT_USER_NOT_REGISTERED;
			}

		} catch (CommunicationException e) {
			// Only CommunicationException is caught here, and it becomes RESULT_NO_CONNECTION.
			result = RESULT_NO_CONNECTION;
		}
		return result;
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (mProgress != null) {
			mProgress.dismiss();
			mProgress = null;
		}
		// Each known result reaches the handler; only a missing connection also shows an alert,
		// and the message goes out without waiting for the user to close it.
		switch (result) {
		case RESULT_NO_CONNECTION:
			showSimpleDialog(R.string.triplist_upload_fail_connection);
			mHandler.obtainMessage(result).sendToTarget();
			break;
		case RESULT_USER_NOT_REGISTERED:
		case RESULT_WRONG_PASSWORD:
			mHandler.obtainMessage(result).sendToTarget();

			break;
		case RESULT_OK:
			mHandler.obtainMessage(result).sendToTarget();
			break;
		default:
			break;
		}
	}

	private void showSimpleDialog(int message) {
		new AlertDialog.Builder(mActivity)
				.setMessage(message)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).setCancelable(true).show();
	}

}
