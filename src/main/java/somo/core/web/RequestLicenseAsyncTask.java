/*
 * Requests a license key from the server in the background while a progress dialog is shown, then
 * reports the outcome in an alert. doInBackground turns the FileUploader response into one of
 * three result codes. onPostExecute runs on the UI thread, closes the progress dialog and picks
 * the message for that code. The caller gets nothing back beyond that dialog.
 */
package somo.core.web;

import ac.core.LifecycleManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import vc.core.R;

class RequestLicenseAsyncTask extends AsyncTask<Object, Integer, Integer> {

    private static final String TAG = "RequestLicenseAsyncTask";
    public static final int RESULT_NO_CONNECTION = 1;
    public static final int RESULT_OK = 4;
    public static final int RESULT_FAIL = 5;

    private final Activity mActivity;
    private ProgressDialog mProgress;

    public RequestLicenseAsyncTask(Activity activity) {
        mActivity = activity;
    }

    protected void onPreExecute() {
        if (mProgress != null) {
            mProgress.dismiss();
        }
        mProgress = ProgressDialog.show(mActivity, mActivity.getString(R.string.message_license_key),
                mActivity.getString(R.string.triplist_connecting_server));
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // values[0] is taken as a string resource id for the progress message.
        if (mProgress != null) {
            mProgress.setMessage(mActivity.getString(values[0]));
        }
    }

    protected Integer doInBackground(Object... params) {
        FileUploader webService = LifecycleManager.INSTANCE.getFileUploader();

        Integer result = null;
        try {
            int status = webService.requestLicense();
            // Only status 600 counts as success. For example, 600 maps to RESULT_OK (4), while 401
            // or any other status maps to RESULT_FAIL (5).
            result = (status == 600) ? RESULT_OK : RESULT_FAIL;
        } catch (CommunicationException e) {
            // Both paths assign result, so it is never null and the switch in onPostExecute can
            // unbox it.
            result = RESULT_NO_CONNECTION;
        }
        return result;
    }

    protected void onPostExecute(Integer result) {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
        // Each code that doInBackground can produce has its own case and message.
        switch (result) {
            case RESULT_NO_CONNECTION:
                showSimpleDialog(R.string.triplist_upload_fail_connection);
                break;
            case RESULT_OK:
                showSimpleDialog(R.string.message_licence_key_request_ok);
                break;
            case RESULT_FAIL:
                showSimpleDialog(R.string.message_licence_key_request_fail);
                break;
        }
    }

    /**
     * The message resource id goes directly to the builder.
     */
    private void showSimpleDialog(int messageId) {
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.message_license_key)
                .setMessage(messageId)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // do nothing
                    }
                })
                .setCancelable(true)
                .show();
    }
}
