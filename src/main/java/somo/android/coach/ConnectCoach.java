/*
 * Makes one attempt to connect to a coach server behind a progress dialog and reports RESULT_OK to
 * its caller only on success. With an address extra it connects directly and synchronously;
 * otherwise the network manager connects by name and the outcome arrives in discoveryFinished. A
 * failure or a cancelled progress dialog leads to a dialog offering retry, cancel, or switching
 * the coach settings to advanced IP entry.
 */
package somo.android.coach;

import ac.core.LifecycleManager;
import ac.core.SettingsManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.veldetor.localnetwork.client.ServerListCollector;

import vc.core.R;

public class ConnectCoach extends Activity implements ServerListCollector {
    private static final String TAG = "ConnectCoach";
    
    /**
     * Extras read in onCreate; a non-null address takes precedence over the name.
     */
    public static final String EXTRA_COACH_NAME = "coach_name";
    public static final String EXTRA_COACH_ADDRESS = "coach_address";

    private static final int DIALOG_FAILED_TO_CONNECT = 1;

    /**
     * Created with the activity on the UI thread and used to bring discoveryFinished back onto it.
     */
    final Handler mHandler = new Handler();
    
    /** LocalNetwork client. */
    private LocalNetworkManager mCoachManager;

    /** Coach name to connect to */
    private String mCoachName;
    /** Overrides name, when non-null, connect by address */
    private String mCoachAddress;

    private ProgressDialog mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mCoachManager = LifecycleManager.INSTANCE.getLocalNetworkManager();
        
        super.onCreate(savedInstanceState);
        // Setting Activity result at earliest possible time
        setResult(Activity.RESULT_CANCELED);

        if (SettingsManager.DEBUG) Log.d(TAG, "onCreate()");
        mCoachAddress = getIntent().getStringExtra(EXTRA_COACH_ADDRESS);
        mCoachName = getIntent().getStringExtra(EXTRA_COACH_NAME);
        // Falls back to the stored coach name when the caller passed none.
        if (mCoachName == null) {
            // Connect by pre-set name
            mCoachName = CoachPreferences.getCoachName();
        }
        connect();
    }

    /** Shows the progress dialog for connecting */
    private void showProgress() {
        mProgress = ProgressDialog.show(this, null, getString(R.string.message_coach_connecting), true);
        // Cancelling the progress counts as a failure and shows the retry dialog.
        mProgress.setCancelable(true);
        mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                fail();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Dismissed so the dialog does not outlive the activity; discovery is cancelled in case a
        // lookup by name is still running.
        if (mProgress != null) {
            mProgress.dismiss();
        }
        mCoachManager.cancelDiscovery();
        super.onDestroy();
    }

    /**
     * Called from onCreate and from Retry; each call shows a new progress dialog.
     */
    private void connect() {
        showProgress();
        if (mCoachAddress != null) {
            try {
                // Blocking call; if it returns without throwing, the connection counts as made.
                mCoachManager.startDirectly(mCoachAddress);
                if (mProgress != null) {
                    mProgress.dismiss();
                    mProgress = null;
                }
                if (SettingsManager.DEBUG) Log.d(TAG, "connect(): connected, to, finishing: " + mCoachAddress);
                setResult(RESULT_OK);
                finish();
            } catch (Exception e) {
                Log.e(TAG, "connect(): can't connect by address: " + mCoachAddress, e);
                fail();
            }
        } else {
            // The result comes back through the ServerListCollector callbacks below.
            mCoachManager.connect(mCoachName, this);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_FAILED_TO_CONNECT: {
            dialog = new AlertDialog.Builder(ConnectCoach.this)
                    .setTitle(R.string.message_sensor_retry_connect_title)
                    .setMessage(R.string.message_coach_retry_connect_text)
                    .setCancelable(true)
                    .setPositiveButton(R.string.button_retry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ConnectCoach.this.connect();
                        }
                    })
                    .setNegativeButton(R.string.settings_button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            setResult(Activity.RESULT_CANCELED);
                            ConnectCoach.this.finish();
                        }
                    }).setNeutralButton(R.string.button_set_ip, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Turns on advanced mode and finishes as cancelled; a running
                            // CoachPreferences sees the saved flag through its listener and
                            // enables the IP fields.
                            LifecycleManager.INSTANCE.getSettingsManager().savePreference(CoachPreferences.PREFERENCE_COACH_USE_ADVANCED, true);
                            ConnectCoach.this.setResult(Activity.RESULT_CANCELED);
                            finish();
                        }
                    })
                    .create();
            break;
        }
        }
        return dialog;
    }

    /**
     * Clears the progress dialog and any running discovery before offering the choices, so a retry
     * starts from a clean state.
     */
    private void fail() {
        if (SettingsManager.DEBUG) Log.d(TAG, "fail()");
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
        mCoachManager.cancelDiscovery();
        showDialog(DIALOG_FAILED_TO_CONNECT);
    }

    /**
     * Only logged; success is decided by the count passed to discoveryFinished.
     */
    public void serverDiscovered(final String address, String name) {
        if (SettingsManager.DEBUG) Log.d(TAG, "serverDiscovered(): " + name + "@" + address);
    }

    public void discoveryFinished(final int found) {
        if (SettingsManager.DEBUG) Log.d(TAG, "discoveryFinished()");
        mHandler.post(new Runnable() {

            public void run() {
                if (mProgress != null) {
                    mProgress.dismiss();
                    mProgress = null;
                }
                // Any server found counts as connected, e.g. found = 1 finishes with RESULT_OK
                // while found = 0 shows the retry dialog.
                if (found > 0) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    fail();
                }
            }
        });
    }

}
