/*
 * Checks the server for firmware that matches a sensor's address, version and type. It downloads
 * each listed file not yet stored locally, then lets the user pick one to flash. doInBackground
 * queries the FileUploader and maps each returned firmware code to its local path. It returns null
 * only when a CommunicationException is raised. onPostExecute runs on the UI thread, closes the
 * progress dialog opened in onPreExecute, and shows one of four dialogs: connection failure,
 * nothing found, a single option, or a choice list. The path the user chooses reaches the caller's
 * Handler as a RESULT_OK message.
 */
package somo.core.web;

import ac.core.LifecycleManager;
import ac.core.SettingsManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import somo.android.file.FileManager;

import vc.core.R;

public class RequestFirmwareAsyncTask extends AsyncTask<String, Integer, Map<String, String>> {

    private static final String TAG = RequestFirmwareAsyncTask.class.getSimpleName();
    public static final int RESULT_NO_CONNECTION = 1;
    public static final int RESULT_OK = 4;
    public static final int RESULT_UP_TO_DATE = 5;

    private final Activity mActivity;
    private final String mAddress;
    private final String mVersion;
    private final String mType;
    private final Handler mHandler;
    /**
     * Created in onPreExecute, updated by onProgressUpdate, and dismissed and cleared in
     * onPostExecute.
     */
    private ProgressDialog mProgress;
    /**
     * If the first execute parameter equals this, ignoring case, the server is asked for every
     * type instead of mType.
     */
    public static final String FIRMWARE_TYPE_ALL = "all";

    public RequestFirmwareAsyncTask(Activity activity, Handler handler, String address, String version, String type) {
        mActivity = activity;
        mAddress = address;
        mVersion = version;
        mType = type;
        mHandler = handler;
    }

    protected void onPreExecute() {
        if (mProgress != null) {
            mProgress.dismiss();
        }
        mProgress = ProgressDialog.show(mActivity, mActivity.getString(R.string.settings_sensor_button_upadate_firmware),
                mActivity.getString(R.string.triplist_connecting_server));
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // values[0] is a string resource id, such as the checking message published before the
        // server call.
        if (mProgress != null && values.length > 0) {
            mProgress.setMessage(mActivity.getString(values[0]));
        }
    }

    protected Map<String, String> doInBackground(String... params) {
        FileUploader webService = LifecycleManager.INSTANCE.getFileUploader();
        // Only the first parameter counts, so "ALL" and "all" both match. With no parameters,
        // mType is used.
        boolean requestAll = params.length > 0 && params[0].equalsIgnoreCase(FIRMWARE_TYPE_ALL);

        Map<String, String> result = null;
        try {
            publishProgress(R.string.message_sensor_firmware_checking);
            String[] resultSet = webService.requestFirmwareUpdate(mAddress, mVersion, requestAll ? FIRMWARE_TYPE_ALL : mType);
            // A LinkedHashMap keeps the server's order, so the choice list shows codes in that
            // order. A code repeated in resultSet keeps a single entry.
            result = new LinkedHashMap<String, String>();
            if (SettingsManager.DEBUG) Log.d(TAG, "requestFirmwareUpdate(): " + Arrays.toString(resultSet));
            if (resultSet != null) {
                for (String fw : resultSet) {
                    String localPath = LifecycleManager.INSTANCE.getFileManager().getFullFileName(FileManager.FIRMWARE_PATH, fw);
                    File localFile = new File(localPath);
                    if (SettingsManager.DEBUG) Log.d(TAG, "Local firmware path: " + localPath + " exists: " + localFile.exists());
                    // A file already at the path is reused without downloading it again.
                    if (!localFile.exists()) {
                        LifecycleManager.INSTANCE.getFileUploader().downloadFile("https://updates.example/ws/rest/updates/firmware/get/" + fw + ".hex", localPath);
                    }
                    // The path is recorded whether the file already existed or was just
                    // downloaded.
                    result.put(fw, localPath);
                }
            } else {
                // An empty map, unlike null, makes onPostExecute report "not found" rather than a
                // connection failure.
                result = new HashMap<String, String>();
            }
        } catch (CommunicationException e) {
            // null is the signal onPostExecute turns into the connection-failure dialog.
            result = null;
        }
        return result;
    }

    protected void onPostExecute(final Map<String, String> result) {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
        if (SettingsManager.DEBUG) Log.d(TAG, "onPostExecute(): " + result);
        if (result == null) {
            showSimpleDialog(R.string.triplist_upload_fail_connection);
        } else if (result.size() == 0) {
            showSimpleDialog(R.string.message_sensor_firmware_not_found);
        } else if (result.size() == 1) {
            String fwCode = result.keySet().iterator().next();
            String localPath = result.get(fwCode);
            // alreadyInstalled is true when the code contains the current version or isNewFirmware
            // says it is not newer. For example, with mVersion "1.2" and a code containing "1.2",
            // the result is true whatever isNewFirmware returns. Either way, the update button
            // stays available.
            showUpdateInstruction(fwCode, localPath, !(!fwCode.contains(mVersion) && FirmwareUpdateChecker.isNewFirmware(mVersion, fwCode)));
        } else { // Multiple options!
            showSwitchInstruction(result);
        }
    }

    private void showSimpleDialog(int messageId) {
        showSophisticatedDialog(mActivity.getString(messageId));
    }

    private void showUpdateInstruction(final String result, final String localPath, boolean alreadyInstalled) {
        int messageRes = alreadyInstalled ? R.string.message_sensor_firmware_up_to_date : R.string.message_sensor_firmware_update_downloaded;
        // The firmware code is passed as the format argument of the chosen message.
        String message = mActivity.getString(messageRes, result);
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.settings_sensor_button_upadate_firmware)
                .setMessage(message)
                .setPositiveButton(R.string.settings_sensor_button_upadate_firmware, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The message's what is RESULT_OK (4) and its obj is the local file path.
                        mHandler.obtainMessage(RESULT_OK, localPath).sendToTarget();
                    }
                })
                .setNegativeButton(R.string.settings_button_cancel, null)
                .setCancelable(true)
                .show();
    }

    private void showSwitchInstruction(final Map<String, String> result) {
        // Array positions line up with the list rows, so which indexes straight back to a firmware
        // code.
        final String[] toArray = result.keySet().toArray(new String[result.size()]);
        if (SettingsManager.DEBUG) Log.d(TAG, "Showing available options: " + result + "|" + Arrays.toString(toArray));
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.settings_sensor_button_upadate_firmware)
                .setSingleChoiceItems(toArray, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String fwCode = toArray[which];
                        if (SettingsManager.DEBUG) Log.d(TAG, "Selected firmware to update: " + fwCode);
                        mHandler.obtainMessage(RESULT_OK, result.get(fwCode)).sendToTarget();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.settings_button_cancel, null)
                .setCancelable(true)
                .show();
    }

    /**
     * Informational only: the OK button just closes the dialog.
     */
    private void showSophisticatedDialog(String message) {
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.settings_sensor_button_upadate_firmware)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // do nothing
                    }
                })
                .setCancelable(true)
                .show();
    }
}
