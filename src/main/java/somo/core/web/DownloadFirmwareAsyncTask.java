/*
 * Downloads a firmware hex file, named after a target id, into the app's firmware folder on a
 * background thread while a progress dialog is shown. On success it shows a dialog whose confirm
 * button posts RESULT_OK with the local file path to the caller's handler; a failed download shows
 * a connection error instead. The local path is set in doInBackground and read later on the UI
 * thread when the user confirms.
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

import somo.android.file.FileManager;
import somo.common.ApplConfig;

import vc.core.R;

/**
 * The <code>DownloadFirmwareAsyncTask</code> downloads the firmware file
 * from the firmware update service
 */
public class DownloadFirmwareAsyncTask extends
		AsyncTask<String, Integer, String> {

	private static final String TAG = DownloadFirmwareAsyncTask.class
			.getSimpleName();
	/**
	 * Marks a failed or aborted download; the only other value doInBackground returns is "OK".
	 */
	public static final String ERROR_CONNECTION = "ERROR_CONNECTION";

	public static final int RESULT_NO_CONNECTION = 1;
	public static final int RESULT_OK = 4;
	public static final int RESULT_UP_TO_DATE = 5;

	private final Activity mActivity;
	private final Handler mHandler;
	private ProgressDialog mProgress;
	private final String mAddress;
	private final String mVersion;
	private final String mType;
	/**
	 * Written in doInBackground and read in the confirm handler; AsyncTask makes the background
	 * write visible to the UI thread before onPostExecute.
	 */
	private String mLocalPath;

	public DownloadFirmwareAsyncTask(Activity context, Handler handlerAfter,
			String userId, String version, String sensorType) {
		mActivity = context;
		mAddress = userId;
		mVersion = version;
		mType = sensorType;
		mHandler = handlerAfter;
	}

	@Override
	protected void onPreExecute() {
		if (mProgress != null) {
			mProgress.dismiss();
		}
		mProgress = ProgressDialog
				.show(mActivity,
						mActivity
								.getString(R.string.settings_sensor_button_upadate_firmware),
						mActivity.getString(R.string.triplist_connecting_server));
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (mProgress != null && values.length > 0) {
			mProgress.setMessage(mActivity.getString(values[0]));
		}
	}

	@Override
	protected String doInBackground(String... values) {
		LifecycleManager.INSTANCE.getFileUploader();

		// values[0] is the target id, which names both the remote file and the local file.
		String mTargetId = values[0];

		// Stays ERROR_CONNECTION unless downloadFile returns true; any exception is swallowed and
		// keeps this value.
		String result = ERROR_CONNECTION;

		try {

			publishProgress(R.string.message_sensor_firmware_checking);
			String uri = "https://updates.example/ws/rest/updates/firmware/get/"
					+ mTargetId + ".hex";
			mLocalPath = LifecycleManager.INSTANCE.getFileManager().getFullFileName(FileManager.FIRMWARE_PATH, mTargetId);
			boolean ok = LifecycleManager.INSTANCE.getFileUploader()
					.downloadFile(uri, mLocalPath);
			if (ApplConfig.DEBUG) {
				Log.d(TAG, "requestFirmwareUpdate(): " + ok);
			}
			if (ok) {
				result = "OK";
			}
		} catch (Exception e) {

		}
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		if (mProgress != null) {
			mProgress.dismiss();
			mProgress = null;
		}
		if (ApplConfig.DEBUG) {
			Log.d(TAG, "onPostExecute(): " + result);
		}
		if (null == result) {
			showSimpleDialog(R.string.message_sensor_firmware_not_found);
		} else if (result.equals(ERROR_CONNECTION)) {
			showSimpleDialog(R.string.triplist_upload_fail_connection);
		} else {
			// The result string is passed as the format argument of the message; when it contains
			// mVersion, the up-to-date text is used instead of the downloaded text.
			showUpdateInstruction(result, result.contains(mVersion));
		}
	}

	private void showSimpleDialog(int message) {
		showSophisticatedDialog(mActivity.getString(message));
	}

	private void showUpdateInstruction(final String message,
			boolean isNothingDownloaded) {
		String updateMessage = mActivity
				.getString(
						isNothingDownloaded ? R.string.message_sensor_firmware_up_to_date
								: R.string.message_sensor_firmware_update_downloaded,
						message);
		// Only the confirm button notifies the handler; cancelling or dismissing the dialog sends
		// nothing, so the caller never hears of a declined update.
		new AlertDialog.Builder(mActivity)
				.setTitle(
						R.string.settings_sensor_button_upadate_firmware)
				.setMessage(updateMessage)
				.setPositiveButton(
						R.string.settings_sensor_button_upadate_firmware,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								mHandler.obtainMessage(RESULT_OK, mLocalPath)
										.sendToTarget();
							}
						}).setNegativeButton(R.string.settings_button_cancel, null).setCancelable(true).show();
	}

	/**
	 * Plain informational alert; its OK button only closes the dialog and sends nothing to the
	 * handler.
	 */
	private void showSophisticatedDialog(String message) {
		new AlertDialog.Builder(mActivity)
				.setTitle(
						R.string.settings_sensor_button_upadate_firmware)
				.setMessage(message)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).setCancelable(true).show();
	}
}
