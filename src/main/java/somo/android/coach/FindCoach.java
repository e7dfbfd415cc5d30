/*
 * Lets the user scan the local network for coach servers and pick one to pair with. Discovery
 * callbacks arrive through ServerListCollector, are posted to the UI thread and fill a list of
 * name@address entries. Picking an entry starts ConnectCoach with that address and name; when it
 * reports success the chosen name is saved as the paired coach and RESULT_OK goes back to
 * CoachPreferences. A failed connection leaves this screen open so another entry can be picked or
 * a new scan started.
 */
package somo.android.coach;

import ac.core.LifecycleManager;
import ac.core.SettingsManager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.veldetor.localnetwork.client.ServerListCollector;
import com.veldetor.localnetwork.server.Server;

import vc.core.R;

/**
 * Lists coach servers found on the local network. When one is selected,
 * a connection to it is started and, on success, its name is stored as
 * the paired coach.
 */
public class FindCoach extends Activity implements ServerListCollector {
    private static final String TAG = "FindCoach";

    public static final String ACTION_DISCOVERY_FINISHED = "somo.android.coach.action.DISCOVERY_FINISHED";
    public static final String ACTION_FOUND = "somo.android.coach.action.FOUND";

    private LifecycleManager mLifecycleManager;
    /** LocalNetwork client manager for coach. */
    private LocalNetworkManager mCoachManager;

    /** Posts discovery callbacks to the UI thread */
    private final Handler mHandler = new Handler();

    // Member fields
    private ArrayAdapter<String> mAvailableCoaches;

    // Member variables
    private Button scanButton;

    /**
     * Set from the picked list entry before ConnectCoach starts, and read again in
     * onActivityResult to store the name.
     */
    private String connectedDeviceName;
    private String connectedDeviceAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mLifecycleManager = LifecycleManager.INSTANCE;
        mCoachManager = mLifecycleManager.getLocalNetworkManager();

        super.onCreate(savedInstanceState);

        if (SettingsManager.DEBUG)
            Log.d(TAG, "onCreate()");

        // Setup the window
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.sensor_find_sensor);

        // Initialize the button to discover coaches
        scanButton = (Button)findViewById(R.id.button_scan);
        scanButton.setText(R.string.settings_coach_find_title);
        // The button is hidden while a scan runs and shown again in discoveryFinished.
        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doDiscovery();
                v.setVisibility(View.GONE);
            }
        });

        // Initialize array adapter.
        mAvailableCoaches = new ArrayAdapter<String>(this, R.layout.sensor_name);

        // Find and set up the ListView for newly discovered coaches
        ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(mAvailableCoaches);
        newDevicesListView.setOnItemClickListener(mNewDeviceClickListener);
    }

    private void setConnectedDevice(String info) {
        connectedDeviceName = Server.SERVER_PREFIX + info.substring(0, info.indexOf("@"));
        connectedDeviceAddress = info.substring(info.indexOf("@") + 1, info.length());
    }

    /**
     * Start server discovery with the coach manager.
     */
    private void doDiscovery() {
        if (SettingsManager.DEBUG) Log.d(TAG, "doDiscovery()");

        // Indicate scanning in the title
        setProgressBarIndeterminateVisibility(true);
        setTitle(R.string.settings_coach_scanning_title);

        // Earlier results and any not-found placeholder are dropped before each scan.
        mAvailableCoaches.clear();
        mCoachManager.discoverServers(this);
    }

    @Override
    public void onDestroy() {
        // Stops a scan that may still be running when the screen closes.
        mCoachManager.cancelDiscovery();
        super.onDestroy();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (SettingsManager.DEBUG) Log.d(TAG, "onActivityResult " + resultCode);
        switch (requestCode) {
        case CoachPreferences.REQUEST_CONNECT:
            // Coach was connected
            if (resultCode == RESULT_OK) {
                if (SettingsManager.DEBUG) Log.d(TAG, "Coach connected");
                // Only a successful connect stores the pairing; on failure nothing is saved and
                // the list stays for another choice.
                mLifecycleManager.getSettingsManager().savePreference(
                        CoachPreferences.PREFERENCE_COACH_NAME, connectedDeviceName);
                setResult(resultCode);
                finish();
            }
            break;
        }
    }

    /** The on-click listener for all devices in the ListViews */
    private final AdapterView.OnItemClickListener mNewDeviceClickListener = 
            new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            // The view text has the form name@address
            String item = ((TextView) v).getText().toString();
            // The not-found placeholder shares the list with real entries and does nothing when
            // tapped.
            if (!item.equals(getString(R.string.message_coach_not_found))) {
                setConnectedDevice(item);
                connectCoach(true);
            }
        }
    };

    private void connectCoach(boolean pairingExpected) {
        // Discovery stops before connecting; the address extra makes ConnectCoach connect directly
        // rather than by name.
        mCoachManager.cancelDiscovery();
        Intent intent = new Intent(this, ConnectCoach.class);
        intent.putExtra(ConnectCoach.EXTRA_COACH_ADDRESS, connectedDeviceAddress);
        intent.putExtra(ConnectCoach.EXTRA_COACH_NAME, connectedDeviceName);
        startActivityForResult(intent, CoachPreferences.REQUEST_CONNECT);
    }

    /**
     * The adapter is updated through mHandler so the change happens on the UI thread.
     */
    public void serverDiscovered(final String address, final String name) {
        mHandler.post(new Runnable() {
            public void run() {
                mAvailableCoaches.add(CoachPreferences.stripCoachName(name) + "@" + address);
            }
        });
    }

    public void discoveryFinished(final int found) {
        mHandler.post(new Runnable() {
            public void run() {
                setProgressBarIndeterminateVisibility(false);
                setTitle(R.string.settings_coach_select_title);
                // With no results a placeholder row is shown instead of an empty list.
                if (found == 0) {
                    mAvailableCoaches.add(getString(R.string.message_coach_not_found));
                }
                scanButton.setVisibility(View.VISIBLE);
            }
        });
    }
}
