/*
 * Keeps a Bluetooth link to the heart rate monitor whose address ApplConfig holds, and turns its
 * byte stream into readings for the data provider framework. start() opens the link through a
 * BluetoothSensorConnector. When that connector reaches STATE_CONNECTED, its handler calls
 * start(ConnectorProxy), which runs a ConnectedThread. The thread frames packets, parses each one
 * into the shared reading and notifies the observer. A failure reported by the connector or by the
 * reader thread schedules start() again after RETRY_PERIOD. init() must run before packets arrive,
 * because the reader parses into the reading that init() creates.
 */
package somo.android.sensor.hrm;

import ac.core.LifecycleManager;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

import somo.android.sensor.BluetoothSensor;
import somo.android.sensor.BluetoothSensorConnector;
import somo.android.sensor.SensorConnector;
import somo.common.ApplConfig;
import somo.common.data.DataProvider;
import somo.common.data.DataProviderObserver;
import somo.common.data.DataProviderStateListener;
import somo.phone.btcom.connection.ConnectorProxy;

public class HrmConnector extends DataProvider implements DataProviderStateListener {

    private final static String TAG = "HrmConnector";
    /**
     * Delay in milliseconds between a reported failure and the next start() attempt.
     */
    protected final static int RETRY_PERIOD = 15000;
    /**
     * Maximum age in milliseconds of the last parsed packet before isTimedOut() reports true.
     */
    protected final static int TIMEOUT_PACKET = 5000;
    private ConnectedThread mConnectedThread;
    /**
     * Shared reading that the reader thread overwrites on each frame; it stays null until init()
     * runs.
     */
    protected HrmReading data;
    private boolean connected;
    private static final Context context;
    /**
     * Created when the connector is constructed, so retries posted by providerFailed() run on that
     * thread's looper, whichever thread reported the failure.
     */
    private Handler mHandler = new Handler();

    static {
        LifecycleManager manager = LifecycleManager.INSTANCE;
        // Captured once when the class loads and used for the Bluetooth toast and the enable
        // request, so the application context has to be set before this class is first used.
        context = LifecycleManager.applicationContext;
    }


    public HrmConnector(DataProviderObserver dataListener) {
        // Registers with provider type 4, the same id that the HRM screens pass to getProvider and
        // that HrmReading.getType() returns.
        super(dataListener, 4);
    }

    public void init() {
        // The reading is a ZephyrHrmReading, so frames are decoded by that class's parseData.
        this.data = new ZephyrHrmReading();
        addDataBean(data);
        Log.d(TAG, "created");
    }

    /**
     * Returns the provider without calling init(); callers still have to call it before a
     * connection delivers data.
     */
    public static HrmConnector create(DataProviderObserver dataListener) {
        HrmConnector instance = new HrmConnector(dataListener);
        return instance;
    }


    public boolean isConnected() {
        // True from the moment the reader thread has a stream and begins reading; cancel() makes
        // it false.
        return (mConnectedThread != null && mConnectedThread.started);
    }

    public boolean isTimedOut() {
        // Example: a reading stamped at 10000 ms and checked at 15001 ms is 5001 ms old, which is
        // above 5000, so it counts as timed out; with no reading yet it is always timed out.
        return (data == null) || ((System.currentTimeMillis() - data.getTimestamp()) > TIMEOUT_PACKET);
    }

    @Override
    public void providerActivated() {
        Log.i(TAG, "activated");
    }

    @Override
    public void providerFailed() {
        // Each failure posts one delayed start(); start() returns early when a reader thread is
        // alive and started, so a retry that lands on a live link does nothing.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                start();
            }
        }, RETRY_PERIOD);

    }

    @Override
    public void providerClosed() {
        Log.i(TAG, "closed");
    }

    @Override
    public void start() {
        // Without a stored address there is nothing to connect to, and no retry is scheduled.
        final String deviceAddress = ApplConfig.getHrmAddress();
        if (BluetoothSensorConnector.DEBUG)
            Log.d(TAG, "start(): starting HRM connection to " + deviceAddress);
        if (deviceAddress == null) {
            if (BluetoothSensorConnector.DEBUG) {
                Log.e(TAG, "start(): HRM is not set");
            }
            return;
        }
        // a thread that failed has ended; its started flag stays set until cancel()
        if (mConnectedThread != null && mConnectedThread.started && mConnectedThread.isAlive()) {
            if (BluetoothSensorConnector.DEBUG)
                Log.d(TAG, "start(): connection is already opened, aborting...");
            return;
        }


        // Closes any previous connection whose thread no longer runs before a new one is opened.
        if (mConnectedThread != null) {
            if (BluetoothSensorConnector.DEBUG)
                Log.d(TAG, "start(): closing connection thread");
            // cancel() clears the old thread's flag and closes its connector before a new
            // connector is created.
            mConnectedThread.cancel();
        }

        if (BluetoothSensorConnector.DEBUG) {
            Log.d(TAG, "start(): starting HRM connection");
        }
        // A fresh connector and handler are built on each call; the handler is created with new
        // Handler(), so start() must run on a thread that has a Looper.
        final SensorConnector sensorConnector = new BluetoothSensorConnector(null);
        final Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Only STATE_CONNECTED opens the reader thread, using the connector that just
                    // connected.
                    case BluetoothSensor.MESSAGE_STATE_CHANGE:
                        if (BluetoothSensorConnector.DEBUG)
                            Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                        switch (msg.arg1) {
                            case SensorConnector.STATE_CONNECTED:
                                HrmConnector.this.start((ConnectorProxy) sensorConnector.getConnector());
                                break;
                            case SensorConnector.STATE_CONNECTING:
                                Log.d(TAG, "Connecting...");
                                break;
                            case SensorConnector.STATE_LISTEN:
                                Log.d(TAG, "Listen!");
                                break;
                            case SensorConnector.STATE_NONE:
                                Log.d(TAG, "None");
                                break;
                        }
                        break;
                    case BluetoothSensor.MESSAGE_DEVICE_NAME:
                        Log.d(TAG, "DeviceName: ");
                        break;
                    case BluetoothSensor.MESSAGE_FAILED_TO_CONNECT:
                        // A connect failure goes through the same delayed retry as a reader
                        // failure.
                        HrmConnector.this.providerFailed();
                        break;

                    default:
                        break;
                }
            }

        };
        sensorConnector.setHandler(handler);
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            // With no adapter the method only shows the message; nothing is scheduled to try
            // again.
            Toast.makeText(context, "Bluetooth is not available", Toast.LENGTH_LONG).show();

        } else {
            if (!mBluetoothAdapter.isEnabled()) {
                // The enable request is started from the application context, which is why
                // FLAG_ACTIVITY_NEW_TASK is set; this call then returns without connecting, so a
                // later start() is needed once Bluetooth is on.
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                context.startActivity(enableBtIntent);
                return;
            }
            sensorConnector.connect(deviceAddress);
        }

    }

    @Override
    public void stop() {
        // stop() works through cancel(), so it closes the connector and calls providerClosed()
        // when the close succeeds; with no thread it does nothing.
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
        }
    }


    public void start(ConnectorProxy connector) {
        // Replaces the field with a new reader; the constructor fetches the input stream on the
        // calling thread, and the reads happen on the new thread.
        mConnectedThread = new ConnectedThread(connector);
        mConnectedThread.start();
    }

    @Override
    public boolean isStarted() {
        // Same test as isConnected().
        return mConnectedThread != null ? mConnectedThread.started : false;
    }

    /**
     * Reads frames laid out as STX, MSGID, DLC, DLC payload bytes, one more byte, then ETX; with
     * DLC 0x37 that is 3 + 55 + 1 + 1 = 60 bytes, well inside the 1024-byte buffer.
     */
    private class ConnectedThread extends Thread {
        private final int STX = 0x02;
        private final int MSGID = 0x26;
        private final int DLC = 0x37;
        private final int ETX = 0x03;

        private final InputStream mmInStream;
        private final ConnectorProxy mmConnector;
        /**
         * Volatile because the reader thread sets it, while cancel() and the
         * isStarted()/isConnected() checks run on other threads.
         */
        private volatile boolean started;

        public ConnectedThread(ConnectorProxy connector) {
            Log.d(TAG, "ConnectedThread(): starting");
            mmConnector = connector;
            InputStream tmpIn = null;

            try {
                tmpIn = connector.getInputStream();
            } catch (IOException e) {
                Log.e(TAG, "ConnectedThread(): temp sockets not created", e);
            }

            // Stays null when getInputStream failed, and run() then reports the connection as
            // failed.
            mmInStream = tmpIn;
            Log.d(TAG, "ConnectedThread(): finished");
        }

        @Override
        public void run() {
            Log.d(TAG, "ConnectedThread.run(): starting");
            if (mmInStream == null) {
                // no stream to read: a failed connection
                providerFailed();
                return;
            }
            // Set only after the stream check, so a thread without a stream never counts as
            // started.
            started = true;
            byte[] buffer = new byte[1024];
            int payloadLength = 0;
            providerActivated();
            while (true) {
                // every packet attempt starts at the beginning of the buffer
                int bytesRead = 0;
                try {

                    int b = mmInStream.read();
                    if (b < 0) {
                        throw new IOException("end of stream");
                    }
                    // Any byte other than STX is dropped and the loop reads the next one, which
                    // lets it find the start of a frame in a stream that begins mid-frame.
                    if (b == STX) {
                        buffer[bytesRead++] = (byte) b;
                    } else {
                        continue;
                    }
                    b = mmInStream.read();
                    // On a mismatch the byte is dropped rather than rechecked as a new STX, and
                    // the search for STX starts over.
                    if (b == MSGID) {
                        buffer[bytesRead++] = (byte) b;
                    } else {
                        continue;
                    }

                    b = mmInStream.read();
                    if (b == DLC) {
                        // payloadLength takes the DLC value itself, so every accepted frame
                        // carries exactly 0x37 payload bytes.
                        payloadLength = b;
                        buffer[bytesRead++] = (byte) b;
                    } else {
                        continue;
                    }
                    // Copies the 55 payload bytes into buffer indexes 3 to 57.
                    while (payloadLength-- > 0) {
                        buffer[bytesRead++] = (byte) mmInStream.read();
                    }
                    // The byte between the payload and ETX is stored at index 58 and is not
                    // checked here.
                    buffer[bytesRead++] = (byte) mmInStream.read();
                    b = mmInStream.read();
                    // A frame without ETX at the end is discarded whole, and the next iteration
                    // starts a new search at index 0.
                    if (b == ETX) {
                        buffer[bytesRead++] = (byte) b;
                    } else {
                        continue;
                    }
                    Log.d(TAG, "mConnectedThread: read " + Integer.toString(bytesRead) + " bytes");
                    // parseData receives the whole 1024-byte buffer, with this frame in its first
                    // 60 bytes.
                    data.parseData(buffer);
                    getDataProviderObserver().dataUpdated(HrmConnector.this, null);
                } catch (IOException e) {
                    Log.e(TAG, "disconnected", e);
                    // started is not cleared here, so isConnected() stays true until cancel().
                    // A connection closed by cancel() is not retried.
                    if (started) {
                        providerFailed();
                    }
                    break;
                }
            }
            Log.d(TAG, "ConnectedThread.run(): finished");
        }

        public void cancel() {
            try {
                // started is cleared before the close, so any IOException the reader meets after
                // the close finds it false.
                started = false;
                mmConnector.closeConnection();
                // providerClosed() is skipped when closeConnection() throws.
                providerClosed();
            } catch (IOException e) {
                Log.e(TAG, "ConnectedThread.cancel(): close() of connect socket failed", e);
            }
        }
    }

}
