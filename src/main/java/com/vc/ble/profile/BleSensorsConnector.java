/*
 * Keeps a set of known sensor addresses, scans for them over BLE and connects each one that is
 * seen, one at a time. initBluetooth loads the saved sensor addresses into mDevices, starts the LE
 * scan and launches run on a new thread. The scan callback pushes matching addresses onto
 * mAddressQueue, and run takes each one off, removes it from mDevices and calls startCscService.
 * For sensors other than heart rate, startCscService starts the device's service and waits on a
 * per-address Condition, which mCommonBroadcastReceiver signals when services are discovered.
 * Failed connections and disconnects the user did not request put the address back into mDevices,
 * which restarts the scan; the scan stops once mDevices is empty.
 */
package com.vc.ble.profile;

import ac.core.LifecycleManager;
import ac.core.SettingsManager;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.vc.ble.csc.CSCSensorListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import somo.android.sensor.hrm.HrmPreferences;
import somo.common.ApplConfig;

/**
 * Pairing thread
 */
public class BleSensorsConnector implements Runnable {

    /**
     * Shared instance created at class load; creating it does no Bluetooth work, which begins only
     * with initBluetooth.
     */
    public static final BleSensorsConnector INSTANCE = new BleSensorsConnector();
    private static final String TAG = BleSensorsConnector.class.getSimpleName();
    /**
     * Single-threaded executor to enqueue the device sessions to open
     */
    private final ScheduledExecutorService mDeviceConnectionExecutor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Lookup table for the devices to consider for connection
     */
    private final Map<String, String> mDevices = new ConcurrentHashMap<>();

    /**
     * Addresses seen by the scan that are waiting for run to connect them; the scan callback skips
     * an address that is already waiting here.
     */
    private final BlockingQueue<String> mAddressQueue = new LinkedBlockingQueue<>();

    /**
     * Synchronization point to wait for service discovery and other things
     */
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * One Condition of lock for each saved sensor address, created in initBluetooth.
     * startCscService waits on it and the services-discovered branch of mCommonBroadcastReceiver
     * signals it, so an address saved after initBluetooth ran has no entry.
     */
    private final Map<String, Condition> btConditions = new HashMap<>();

    /**
     * Set by initBluetooth; startScan and stopScan call through it, so they need initBluetooth to
     * have obtained an adapter first.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Result of the current connection attempt. startCscService clears it before starting the
     * service, and the receiver sets it true when the primary service is discovered; it is written
     * by the receiver and read on the executor thread.
     */
    private volatile boolean btSuccess;
    /**
     * This flag and hubConnected are set by mConnectionBroadcastReceiver from the broadcast device
     * name (CRANK or HUB) and are also exposed through the accessors below.
     */
    private boolean crankConnected;
    private boolean hubConnected;

    /**
     * Addresses whose last disconnect was requested by the user, marked on a user-issued
     * STATE_DISCONNECTING broadcast; the delayed reconnect task reads the flag, resets it to false
     * and skips the reconnect when it was true.
     */
    private final Map<String, Boolean> disconnectByUser = new ConcurrentHashMap<>();

    /**
     * Loop flag for run: set true when run starts and false by stop. It is only checked between
     * queue takes, so a run thread blocked in take keeps waiting until another address arrives.
     */
    private boolean started;

    /**
     * Whether this class has an LE scan running, so startScan and stopScan never start or stop it
     * twice; it is read from run, the periodic task and the receivers.
     */
    private volatile boolean isScanning;

    /**
     * Device type given by the last scanner-on broadcast. While it is set, a disconnect of a
     * device of this type is not reconnected, and the scanner-off broadcast for the same type
     * clears it.
     */
    private String scanningDeviceType;

    private long mPrevDeviceConnectionTime;

    /**
     * Set once the scan sees a device with no name or with DFU in its name; from then on the
     * periodic task restarts any running scan every 10 seconds, and nothing in this class clears
     * it again.
     */
    private boolean dfuRescan;

    public boolean isHubConnected() {
        return hubConnected;
    }

    public void setHubConnected(boolean hubConnected) {
        this.hubConnected = hubConnected;
    }

    public boolean isCrankConnected() {
        return crankConnected;
    }

    public void setCrankConnected(boolean crankConnected) {
        this.crankConnected = crankConnected;
    }

    /**
     * Filter for BLE events: device connected, services discovered as well as other BLE event
     * @return the filter with all handled BLE actions
     */
    private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BleProfileService.BROADCAST_CONNECTION_STATE);
        intentFilter.addAction(BleProfileService.BROADCAST_SERVICES_DISCOVERED);
        intentFilter.addAction(BleProfileService.BROADCAST_BATTERY_LEVEL);
        intentFilter.addAction(BleProfileService.BROADCAST_ERROR);
        intentFilter.addAction(BleProfileService.BROADCAST_SENSOR_VERSION);
        // The scanner broadcast is matched by its literal action string; mCommonBroadcastReceiver
        // compares against the same string, so both must change together.
        intentFilter.addAction("no.nordicsemi.android.nrftoolbox.BROADCAST_SCANNER");
        return intentFilter;
    }

    /**
     * Connects one sensor on the single executor thread and blocks the caller for up to 5 seconds
     * for the result. A false result, a timeout or any exception puts the address back into
     * mDevices through enqueue so the device can be found again; on success the caller sleeps a
     * further 2 seconds before taking the next address.
     */
    private void startCscService(final String address, final String deviceClass) {

        Callable<Boolean> connectDeviceTask = new Callable<Boolean>() {
            @Override
            public Boolean call() {

                if (ApplConfig.DEBUG) {
                    Log.d(TAG, "init(): starting service connection " + deviceClass + " / " + address);
                }

                // Heart-rate sensors are started through the shared heart-rate listener rather
                // than a service and count as connected after a fixed 2 second pause, with no
                // check of the outcome.
                if (HrmPreferences.PREFERENCE_ADDRESS.equals(deviceClass)) {
                    LifecycleManager.INSTANCE.getHrmListener().start();
                    try {
                        Thread.sleep(2 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return true;
                } else {
                    /** Start Ble Service to connect to a device */
                    try {
                        // Holding lock before the service starts means the receiver, which also
                        // needs lock to signal, can only signal once await has released it, so a
                        // discovery that arrives very quickly is not missed.
                        lock.lock();
                        btSuccess = false;
                        // The service class comes from CSCSensorListener.SERVICES, keyed by device
                        // class, and the address travels as an intent extra.
                        final Intent service = new Intent(LifecycleManager.applicationContext, CSCSensorListener.SERVICES.get(deviceClass));
                        service.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, address);
                        LifecycleManager.applicationContext.startService(service);

                        // Waits up to 3 seconds on the Condition initBluetooth created for this
                        // address. A signal only means services were discovered, so success is
                        // still decided by btSuccess.
                        boolean intime = btConditions.get(address).await(3, TimeUnit.SECONDS);
                        if (intime) {
                            /**
                             * Services discovered, the receiver has set the connection result
                             */

                            Log.d(TAG, "connection condition met, success: " + btSuccess);
                            return btSuccess;

                        } else {
                            Log.e(TAG, "timeout waiting on connection condition");
                            return false;
                        }
                    } catch (InterruptedException e) {
                        Log.d(TAG, "Timeout on sensor connection");
                    } finally {
                        lock.unlock();
                    }
                }

                // Reached only when the wait is interrupted.
                return false;  // not connected
            }
        };

        Log.d(TAG, "startCscService(" + address + ", " + deviceClass + "): holdCount:" + lock.getHoldCount() + " /locked: " + lock.isLocked());
        // Runs on the same single thread as the delayed reconnects and the scan-restart task, so
        // none of those overlap with a connection attempt.
        Future<Boolean> result = mDeviceConnectionExecutor.submit(connectDeviceTask);
        try {
            // 5 seconds covers the 3 second wait or the 2 second heart-rate pause, plus any wait
            // in the executor queue. A TimeoutException takes the same catch path as a false
            // result, while the task itself keeps running on the executor.
            boolean res = result.get(5, TimeUnit.SECONDS);
            if (!res) {
                // Thrown so that a failed connection uses the same requeue path as a timeout.
                throw new Exception("Device not connected");
            }
            Thread.sleep(2000);
        } catch (Exception e) {
            Log.e(TAG, "Failed to get future result, return device to the queue " + deviceClass + " | " + address, e);
            try {
                // Restores the target and restarts the scan, so the device is tried again when the
                // scan next sees it.
                enqueue(address, deviceClass);
            }catch (Exception ex) {
                Log.e(TAG, "Failed to get furure result, resore device " + deviceClass + " | " + address, ex);
            }
        }
    }

    /**
     *
     * @return true if success
     */
    public boolean initBluetooth() {

        boolean success = false;

        // Returns false without scanning or starting the thread when either the manager or the
        // adapter is unavailable.
        final BluetoothManager bluetoothManager = (BluetoothManager) LifecycleManager.applicationContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            Log.e(TAG, "Unable to initialize BluetoothManager.");
        } else {
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            } else {
                // register receiver to track the connection state of the sensors
                LocalBroadcastManager.getInstance(LifecycleManager.applicationContext).registerReceiver(mConnectionBroadcastReceiver, new IntentFilter(BleProfileService.BROADCAST_CONNECTION_STATE));

                // Each supported sensor type with a saved address becomes a target: the address
                // maps to its type in mDevices and gets its own Condition. If two types share an
                // address, only the type stored last stays in mDevices.
                for (final String service : CSCSensorListener.SUPPORTED_DEVICES) {
                    final String address = SettingsManager.INSTANCE.getSensorAddress(service);
                    if (address != null) {
                        mDevices.put(address, service);
                        btConditions.put(address, lock.newCondition());
                    }
                }

                final String hrmAddress = SettingsManager.INSTANCE.getSensorAddress(HrmPreferences.PREFERENCE_ADDRESS);
                if (hrmAddress != null) { // Hr
                    mDevices.put(hrmAddress, HrmPreferences.PREFERENCE_ADDRESS);
                    btConditions.put(hrmAddress, lock.newCondition());
                }

                // With no saved devices startScan below does nothing, but the worker thread still
                // starts and waits on the queue.
                if (mDevices.size() == 0) {
                    Log.d(TAG, "no paired devices");
                }


                Log.d(TAG, "waiting for addresses: " + mDevices.keySet());
                startScan();
                // run blocks on the address queue, so it gets its own thread instead of the
                // executor.
                new Thread(this).start();  // thread to process found BLE devices
                success = true;
            }
        }

        return success;
    }

    /**
     * Pairing thread
     */
    @Override
    public void run() {

        started = true;

        // register to detect BLE connection
        LocalBroadcastManager.getInstance(LifecycleManager.applicationContext).registerReceiver(mCommonBroadcastReceiver, makeIntentFilter());

        /**
         * Periodically restart the scan once a DFU device has been seen
         */
        mDeviceConnectionExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Restarts only a scan that is already running, with a 1 second gap between stop
                // and start; since this runs on the executor thread, no connection attempt runs
                // during the gap.
                if (isScanning && dfuRescan) {
                    if (ApplConfig.DEBUG) {
                        Log.d(TAG, "dfuRescan, go: " + String.valueOf(mDevices.values()));
                    }
                    stopScan();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    startScan();
                }
            }
        },10, 10, TimeUnit.SECONDS);

        /**
         * wait for new devices
         */
        while (started) {  // wait for new devices
            try {
                /** Get the next found device address from the queue */
                String address = mAddressQueue.take();
                // Removing the address from mDevices stops the scan once no target is left, and
                // the scan callback then ignores this address because it checks mDevices.
                String deviceClass = removeFromQueue(address);
                // deviceClass is null when the address is no longer a target, for instance when
                // the scan queued it again before the previous take removed it; such entries are
                // logged and skipped.
                if (address == null || deviceClass == null) {
                    Log.e(TAG, "Address or device class is null! " + address);
                } else {
                    startCscService(address, deviceClass);
                }

            } catch (Exception e) {
                // Any exception, including an interrupt while waiting, is logged and the loop goes
                // on while started stays true.
                Log.e(TAG, "failed to take the address from queue", e);
            }
        }


    }

    /**
     * Removes a target and returns its device class, or null when the address was not a target;
     * the debug log passes a new Exception only to record the caller's stack trace.
     */
    protected String removeFromQueue(String address) {
        final String was = mDevices.remove(address);
        if (ApplConfig.DEBUG) {
            Log.d(TAG, "deuqeued(): address: " + address + " was: " + was + ", size: " + mDevices.size(), new Exception());
        }

        // Scanning only continues while targets remain.
        if (mDevices.size() == 0) {
            stopScan();
        }

        return was;
    }

    /**
     * Adds or replaces the target for an address and restarts the scan if it had stopped; the scan
     * callback queues the address again once the device is seen.
     */
    protected void enqueue(String address, String deviceType) {
        final String prev = mDevices.put(address, deviceType);
        if (ApplConfig.DEBUG) {
            Log.d(TAG, "enqueue(): address: " + address + " type: " + deviceType + ", prev: " + prev, new Exception());
        }
        startScan();
    }

    /**
     * Starts the LE scan only when none is running and at least one target remains, returning
     * whether it started one on this call.
     */
    private boolean startScan() {
        boolean started = true;
        if (!isScanning && mDevices.size() > 0) {
            isScanning = true;
            bluetoothAdapter.startLeScan(scanCallback);
            if (ApplConfig.DEBUG) {
                Log.d(TAG, "startScan(): started");
            }
        } else {
            if (ApplConfig.DEBUG) {
                Log.d(TAG, "startScan(): skip, isScanning: " + isScanning + " devices.size(): " + mDevices.size());
            }
            started = false;
        }

        return started;
    }

    /**
     * Returns true only when a scan started here was running and has now been stopped.
     */
    private boolean stopScan() {
        boolean stopped = false;
        if (isScanning) {
            isScanning = false;
            bluetoothAdapter.stopLeScan(scanCallback);
            if (ApplConfig.DEBUG) {
                Log.d(TAG, "stopScan(): stopped");
            }
            stopped = true;
        } else {
            if (ApplConfig.DEBUG) {
                Log.d(TAG, "stopScan(): already stopped, skipping");
            }
        }
        return stopped;
    }

    /**
     * BLE scan callback
     */
    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        @SuppressLint("NewApi")
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            final String address = device.getAddress();//get address in the callback
            // Devices with no name or with DFU in the name are never queued; seeing one turns on
            // the periodic scan restart.
            if (device.getName() == null || device.getName().contains("DFU")) {
                Log.e(TAG, "onDeviceScan: DFU, dropping " + device.getName() + " / " + address + "/ devices: " + mDevices.size() + " / " + mDevices.values());
                dfuRescan = true;
                return;
            }
            Log.d(TAG, "onDeviceScan: " + device.getName() + " / " + address);
            if (mDevices.containsKey(address)) {
                try {
                    // A device that keeps advertising fires this callback repeatedly, and the
                    // check keeps it to one pending entry.
                    if (!mAddressQueue.contains(address)) {
                        mAddressQueue.put(address);
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, "failed to enqueue the address " + address, e);
                }
            }
        }
    };

    /**
     * Registered in initBluetooth for connection-state broadcasts only. It tracks hub and crank
     * connection from the broadcast device name and ignores broadcasts without a name; a name
     * containing both HUB and CRANK counts as a hub.
     */
    private final BroadcastReceiver mConnectionBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String address = intent.getStringExtra(BleProfileService.EXTRA_DEVICE_ADDRESS);
            final String deviceType = intent.getStringExtra(BleProfileService.EXTRA_DEVICE_TYPE);
            final String actionIssuer = intent.getStringExtra(BleProfileService.EXTRA_EVENT_ISSUER);
            final String deviceName = intent.getStringExtra(BleProfileService.EXTRA_DEVICE_NAME);

            if (ApplConfig.DEBUG) {
                Log.d(TAG, "ConnectionBroadcastReceiver: BROADCAST_CONNECTION_STATE action=" + action + " address=" + address + ", type=" + deviceType +
                        ", actionIssuer: " + actionIssuer);
            }

            final int state = intent.getIntExtra(BleProfileService.EXTRA_CONNECTION_STATE, 0);
            if (ApplConfig.DEBUG) {
                Log.d(TAG, "CommonBroadcastReceiver: connection state=" + state);
            }

            if (deviceName != null) {
                // States other than connected and disconnected leave both flags unchanged.
                switch (state) {
                    case BleProfileService.STATE_CONNECTED:
                        if (deviceName.contains("HUB")) {
                            hubConnected = true;
                        }
                        else if (deviceName.contains("CRANK")) {
                            crankConnected = true;
                        }
                        break;
                    case BleProfileService.STATE_DISCONNECTED:
                        if (deviceName.contains("HUB")) {
                            hubConnected = false;
                        }
                        else if (deviceName.contains("CRANK")) {
                            crankConnected = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };


    /**
     * Registered in run. It schedules reconnects after disconnects, hands the services-discovered
     * result to the waiting connection attempt, and pauses this class's scan while the scanner
     * named in the scanner broadcast is running.
     */
    private final BroadcastReceiver mCommonBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String address = intent.getStringExtra(BleProfileService.EXTRA_DEVICE_ADDRESS);
            final String deviceType = intent.getStringExtra(BleProfileService.EXTRA_DEVICE_TYPE);
            final String actionIssuer = intent.getStringExtra(BleProfileService.EXTRA_EVENT_ISSUER);
            final String deviceName = intent.getStringExtra(BleProfileService.EXTRA_DEVICE_NAME);

            if (ApplConfig.DEBUG) {
                Log.d(TAG, "CommonBroadcastReceiver: action=" + action + " address=" + address + ", type=" + deviceType +
                ", actionIssuer: " + actionIssuer);
            }


            if (BleProfileService.BROADCAST_CONNECTION_STATE.equals(action)) {
                final int state = intent.getIntExtra(BleProfileService.EXTRA_CONNECTION_STATE, 0);
                if (ApplConfig.DEBUG) {
                    Log.d(TAG, "CommonBroadcastReceiver: connection state=" + state);
                }
                switch (state) {
                    case BleProfileService.STATE_DISCONNECTED: {

                        // Disconnects of the device type whose scanner is running are left alone;
                        // a missing type still gets a reconnect attempt, with the type resolved
                        // from saved settings.
                        if (deviceType == null || !deviceType.equals(scanningDeviceType)) {

                            // reconnect one second later unless the user asked for the disconnect
                            mDeviceConnectionExecutor.schedule(new Runnable() {
                                @Override
                                public void run() {
                                    // Reading and then resetting the flag makes one user-requested
                                    // disconnect suppress exactly one reconnect.
                                    Boolean byUser = disconnectByUser.get(address);
                                    disconnectByUser.put(address, false);
                                    // Without its type, the sensor is the one stored under the address.
                                    String type = deviceType;
                                    // Only the first supported type whose saved address matches
                                    // fills type, because later matches find it already set.
                                    for (String service : CSCSensorListener.SUPPORTED_DEVICES) {
                                        if (type == null && address.equals(SettingsManager.INSTANCE.getSensorAddress(service))) {
                                            type = service;
                                        }
                                    }
                                    if (type == null && address.equals(SettingsManager.INSTANCE.getSensorAddress(HrmPreferences.PREFERENCE_ADDRESS))) {
                                        type = HrmPreferences.PREFERENCE_ADDRESS;
                                    }
                                    // An address whose type cannot be resolved is not reconnected.
                                    if (type != null && (byUser == null || !(boolean) byUser)) {
                                        enqueue(address, type);
                                    }
                                }
                            }, 1, TimeUnit.SECONDS);
                        }
                    }
                    break;
                    case BleProfileService.STATE_DISCONNECTING: {
                        if (ApplConfig.DEBUG) {
                            Log.d(TAG, "STATE_DISCONNECTING address " + address + " / type: " + deviceType);
                        }

                        // Only a user-issued disconnect marks the address, so the reconnect
                        // scheduled on the following STATE_DISCONNECTED is skipped.
                        if (address != null && "ACTION_ISSUER_USER".equals(actionIssuer)) {
                            disconnectByUser.put(address, true);
                        }
                    }
                    default:
                        break;
                }
            } else if (BleProfileService.BROADCAST_SERVICES_DISCOVERED.equals(action)) {

                final boolean primaryService = intent.getBooleanExtra(BleProfileService.EXTRA_SERVICE_PRIMARY, false);
                final boolean secondaryService = intent.getBooleanExtra(BleProfileService.EXTRA_SERVICE_SECONDARY, false);

                if (ApplConfig.DEBUG) {
                    Log.d(TAG, "BROADCAST_SERVICES_DISCOVERED: primary service=" + primaryService + " / secondary: " + secondaryService);
                }

                if (!mDevices.keySet().contains(address)) {
                }

                // btSuccess is set true only here. A discovery without the primary service leaves
                // it false, so the waiting attempt fails and the device is requeued.
                if (primaryService) {
                    btSuccess = true;
                }

                // The signal must be sent while holding lock, and it wakes the attempt waiting in
                // startCscService for this address; an address with no Condition throws, and that
                // is caught and logged here.
                try {
                    lock.lock();
                    btConditions.get(address).signal();
                } catch (final Exception e) {
                    Log.e(TAG, "BROADCAST_SERVICES_DISCOVERED failure ", e);
                } finally {
                    lock.unlock();
                }
            } else if (BleProfileService.BROADCAST_BATTERY_LEVEL.equals(action)) {
            } else if (BleProfileService.BROADCAST_SENSOR_VERSION.equals(action)) {
            } else if (BleProfileService.BROADCAST_ERROR.equals(action)) {
            } else if ("no.nordicsemi.android.nrftoolbox.BROADCAST_SCANNER".equals(action)) {
                final boolean started = intent.getBooleanExtra("no.nordicsemi.android.nrftoolbox.EXTRA_SCANNER_ON", false);
                if (ApplConfig.DEBUG) {
                    Log.d(TAG, "BROADCAST_SCANNER: " + started);
                }
                // While the scanner reports itself on, this class stops its own scan and records
                // the device type so that disconnects of that type are not reconnected. When the
                // scanner reports off, the scan resumes and the recorded type is cleared if it
                // matches.
                if (started) {
                    stopScan();
                    scanningDeviceType = deviceType;
                } else {
                    startScan();
                    if (deviceType.equals(scanningDeviceType)) {
                        scanningDeviceType = null;
                    }
                }
            }

        }
    };

    /**
     * Ends the run loop after its pending take returns and unregisters both receivers.
     */
    public void stop() {
        started = false;  // stop binding to devices
        LocalBroadcastManager.getInstance(LifecycleManager.applicationContext).unregisterReceiver(mCommonBroadcastReceiver);
        LocalBroadcastManager.getInstance(LifecycleManager.applicationContext).unregisterReceiver(mConnectionBroadcastReceiver);
    }
}
