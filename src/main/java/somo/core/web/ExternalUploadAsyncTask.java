/*
 * Runs a caller-supplied Callable on a background thread while a progress dialog is shown, and
 * forwards the Integer it returns to the caller's handler as the message's what value. The
 * callable decides the result code; this task only adds the dialog and maps failures.
 */
package somo.core.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.util.concurrent.Callable;

import vc.core.R;

/**
 * The <code>ExternalUploadAsyncTask</code> perform an task
 * passed as input while progress bar is displayed
 * 
 * @see Callable
 */
public class ExternalUploadAsyncTask extends AsyncTask<String, Integer, Integer> {

	private final static String TAG = ExternalUploadAsyncTask.class.getSimpleName();

	public final static int RESULT_NO_CONNECTION = 1;
	public final static int RESULT_OK = 2;
	public final static int RESULT_FAIL = 3;
	public final static int RESULT_WRONG_PASSWORD = 20;
	public final static int RESULT_ALREADY_THERE = 21;
	
	private final Activity mActivity;
	private final Handler mHandler;
	private ProgressDialog mProgress;
	private final Callable<Integer> mAction;

	public ExternalUploadAsyncTask(Activity context, Handler activityHandler, Callable<Integer> action) {
		mActivity = context;
		mHandler = activityHandler;
		mAction = action;
	}

	@Override
	protected void onPreExecute() {
		if (mProgress != null) { 
			mProgress.dismiss();
		}
		// The title is null, so only the connecting message is shown.
		mProgress = ProgressDialog.show(mActivity, null ,mActivity.getString(R.string.triplist_connecting_server));
	}

	@Override
	protected Integer doInBackground(String... values) {
		// Any exception from the action, not only a network one, is logged and reported as
		// RESULT_NO_CONNECTION; otherwise the callable's value passes through unchanged, so a
		// returned 21 reaches the handler as 21.
		Integer result = RESULT_OK;
		try {
			result = mAction.call();
		} catch (Exception error) {
			Log.e(TAG, "doInBackground()", error);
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
		// The message is sent right after the dialog closes, and this task shows no alert for the
		// result.
		mHandler.obtainMessage(result).sendToTarget();
	}

	private void showSimpleDialog(int message, final int result) {
		new AlertDialog.Builder(mActivity)
			.setTitle(R.string.triplist_connecting_server)
			.setMessage(message)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					mHandler.obtainMessage(result).sendToTarget();
				}
			}).setCancelable(true).show();
	}
}
