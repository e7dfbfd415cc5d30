/*
 * Asks the user for a username and password, checks them through ExternalUploadAsyncTask, and
 * stores them in settings when the check returns RESULT_OK. newInstance puts the caller's Handler
 * and Callable into plain fields, not fragment arguments. A fragment the system recreates
 * therefore has neither and closes itself in onCreate. The last username entered stays in the
 * instance and is filled in again when the dialog is rebuilt.
 */
package somo.core.web;

import ac.core.SettingsManager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import java.util.concurrent.Callable;

import somo.android.file.TripList;

import vc.core.R;

public class UploadCredentialsDialogFragment extends DialogFragment {

    public static final int RESULT_FAIL = 3;
    public static final int RESULT_OK = 2;
    private Handler mHandler;
    private Callable<Integer> doUpload;
    /**
     * Set when OK is pressed and used to prefill the username field the next time onCreateDialog
     * runs on this instance.
     */
    private String prevUsername;


    /**
     * Create a new instance of UploadCredentialsDialogFragment.
     *
     * @param handler callback handler
     */
    public static UploadCredentialsDialogFragment newInstance(Handler handler, Callable<Integer> upload) {
        UploadCredentialsDialogFragment f = new UploadCredentialsDialogFragment();
        f.mHandler = handler;
        f.doUpload = upload;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system, the caller's handler is gone: the dialog closes, as it could
        // deliver no result.
        if (mHandler == null) {
            // With showsDialog off, the fragment builds no dialog, so onCreateDialog is not
            // reached with a null handler.
            setShowsDialog(false);
            dismiss();
        }
    }

    private int getTitle() {
        return R.string.triplist_creds_tp_title;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The layout is inflated without a parent; the AlertDialog hosts it through setView.
        View loginLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_login_password, null);
        final EditText usernameText = (EditText) loginLayout.findViewById(R.id.upload_login);
        if (prevUsername != null) {
            usernameText.setText(prevUsername);
        }

        final EditText passwordText = (EditText) loginLayout.findViewById(R.id.upload_password);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getTitle())
                .setCancelable(true)
                .setView(loginLayout)
                .setPositiveButton(R.string.settings_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The username is captured at click time, while the password is read
                        // inside the Callable when it is invoked.
                        final String username = usernameText.getText().toString();
                        prevUsername = username;
                        // The handler is passed on so the task can deliver the check result to the
                        // caller.
                        new ExternalUploadAsyncTask(getActivity(), mHandler, new Callable<Integer>() {
                            @Override
                            public Integer call() throws Exception {
                                int result = TripList.checkTPCreds(username, passwordText.getText().toString());
                                // Only a result equal to RESULT_OK (2) saves anything. Both values
                                // are then read again from the fields and saved under the TripList
                                // preference keys.
                                if (result == UploadCredentialsDialogFragment.RESULT_OK) {
                                    SettingsManager.INSTANCE.savePreference(TripList.TP_USERNAME, usernameText.getText().toString());
                                    SettingsManager.INSTANCE.savePreference(TripList.TP_PASSWORD, passwordText.getText().toString());
                                }
                                return result;
                            }
                        }).execute();
                    }
                })
                .setNegativeButton(R.string.settings_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel closes the dialog without any check and leaves prevUsername
                        // unchanged.
                        dialog.dismiss();
                    }
                }).create();
        return dialog;
    }
}
