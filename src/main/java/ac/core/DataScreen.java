/*
 * Runs the main workout screen. It binds to DataService and, once the binding arrives, runs a
 * staged start-up through doCreate: settings, file manager, storage check, lifecycle manager,
 * terms, account and sensor connection, then the screen itself. While the screen is visible, a
 * background thread posts refreshes to the UI thread. Button, touch and menu input, intents sent
 * to ActionReceiver, and start callbacks from the delayed-start listener all meet in action().
 * Once the data screen is built, a one-second job sends the selected stats to a paired watch as a
 * data item. Watch messages come back through a local broadcast to MessageReceiver. Most shared
 * state lives in the static Protocol, ApplConfig and WatchSettings classes and in
 * LifecycleManager.INSTANCE.
 */
package ac.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MotionEventCompat;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.vc.ble.csc.CscCrankActivity;
import com.vc.ble.csc.CscHubActivity;
import com.vc.googlefit.GoogleFitManager;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import somo.android.account.AccountPreferences;
import somo.android.coach.LocalNetworkManager;
import somo.android.file.FileManager;
import somo.android.file.TripList;
import somo.android.layout.DataScreenManager;
import somo.android.power.GradePreferences;
import somo.android.power.PowerPreferences;
import somo.android.sensor.BluetoothDeviceReceiver;
import somo.android.sensor.BluetoothSensor;
import somo.android.sensor.CalibrateSensorMagnetic;
import somo.android.sensor.ConnectSensor;
import somo.android.sensor.FindSensor;
import somo.android.sensor.SensorConnectionFactory;
import somo.android.sensor.hrm.HrmPreferences;
import somo.android.settings.SensorsListActivity;
import somo.android.settings.WheelSizeActivity;
import somo.common.ApplConfig;
import somo.common.Protocol;
import somo.common.control.DelayedStartListener;
import somo.common.control.DistanceListener;
import somo.common.control.StartCommandListener;
import somo.common.data.sensor.SensorListener;
import somo.common.view.WatchSettings;
import somo.core.sport.SportManager;
import somo.core.web.FirmwareUpdateChecker;
import somo.core.web.LicenseActionSheetFragment;
import vc.core.R;

/**
 * The activity takes clicks, long clicks and raw touches for its own views, and takes start, stop
 * and lap commands through StartCommandListener. It also receives the Play services connection,
 * data, message and node callbacks for the watch link.
 */
public class DataScreen extends Activity
implements View.OnClickListener, View.OnLongClickListener, StartCommandListener, View.OnTouchListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, DataApi.DataListener, MessageApi.MessageListener, NodeApi.NodeListener
{
	/**
	 * Action codes run by action(), either directly or through handleAction from ActionReceiver's
	 * EXTRA_ACTION extra. ACTION_NONE matches no case in action(), so it only triggers the 100 ms
	 * vibration.
	 */
	public static final int ACTION_NONE = 0;
	public static final int ACTION_START = 1;
	public static final int ACTION_STOP = 2;
	public static final int ACTION_LAP = 3;
	public static final int ACTION_RESET = 4;
	public static final int ACTION_TOGGLE_START_STOP = 5;
	public static final int ACTION_POWER_CLICK = 6;
	public static final int ACTION_GRADE_CLICK = 7;
	public static final int ACTION_HRM_CLICK = 8;
	public static final int ACTION_SPEED_CLICK = 9;
	public static final int ACTION_CADENCE_CLICK = 10;
	public static final int ACTION_DISTANCE_CLICK = 11;
	/**
	 * Preference key under which the password dialog stores the typed text, or an empty value on
	 * Cancel.
	 */
	public static final String PASSWORD = "PASSWORD";
	public static final boolean PASSWORD_PROTECTED = false;
	/**
	 * Set to true only by exit() and read through isFinished(). Being static, it keeps its value
	 * across activity instances in the same process.
	 */
	private static boolean finished = false;
	/**
	 * Dialog ids passed to showDialog and matched by the switch in onCreateDialog.
	 */
	private static final int DIALOG_SDCARD_MISSING = 0;
	private static final int DIALOG_EVAL_ALERT = 1;
	private static final int DIALOG_EVAL_ALERT2 = 2;
	private static final int DIALOG_TERMS = 3;
	private static final int DIALOG_EXIT_CONFIRM = 4;
	private static final int DIALOG_SPORT_SELECTOR = 5;
	private static final int DIALOG_DISCOVER_BLUETOOTH = 7;
	private static final int DIALOG_PASSWORD = 8;
	private static final int DIALOG_RESET_CONFIRM = 9;
	private static final int DIALOG_MAGNETIC_CALIBRATION = 10;
	private static final int DIALOG_ABOUT = 11;
	private static final int DIALOG_CONTINUE_OR_RESTART = 12;
	private static final boolean INSIST_SENSOR_PURCHASE = false;
	/**
	 * Entry points into doCreate's fall-through switch. The numbers do not give the run order; the
	 * order of the case labels does (1, 2, 4, 5, 7, 3, then 6/9, then 8).
	 */
	private static final byte STAGE_CHECK_EVALUATION = 1;
	private static final byte STAGE_PREFERENCES = 2;
	private static final byte STAGE_CHECK_TERMS = 3;
	private static final byte STAGE_FILE_MANAGER = 4;
	private static final byte STAGE_CHECK_SD = 5;
	private static final byte STAGE_INIT_DATA = 6;
	private static final byte STAGE_LIFECYCLE_MANAGER = 7;
	private static final byte STAGE_GUI = 8;
	private static final byte STAGE_CHECK_PASSWORD = 9;
	private static final String TAG = "DataScreen";
	/**
	 * Created on the thread that constructs the activity, the main thread. Timers, the screen
	 * thread and listener callbacks use it to move UI work onto that thread.
	 */
	private final Handler mHandler = new Handler();
	SettingsManager settings;
	private boolean eval1;
	private Timer evalTimer;
	private TimerTask evalTask;
	/**
	 * The screen thread flips this and counts mPauseBlinkCnt, while the posted refresh reads it to
	 * decide whether paused values blink.
	 */
	private boolean mPauseBlink;
	private int mPauseBlinkCnt;
	private Timer mPurchaseTimer;
	private TimerTask mPurchaseTimerTask;
	ProgressDialog progress;
	private FileManager fileManager;
	/**
	 * Screen refresh thread; it is null or dead when no refresh is running.
	 */
	Thread testRunner;
	/**
	 * Logging and sound flags saved when the evaluation alert fires and switches them off;
	 * resumeEval restores them.
	 */
	private boolean log;
	private boolean sound;
	private DataScreenManager screenManager;
	private LifecycleManager mLifecycleManager;

	private GoogleApiClient mGoogleClient;
	private Boolean openWearApp = true;
	/**
	 * Keeps initWatchReceiver to one set-up until destroyWatchReceiver clears it.
	 */
	private boolean receiverInitialized = false;
	//flag to detect the app calling to resolve Google play service errors (connect, disconect)
	private boolean mResolvingError = false;
	/**
	 * Request code passed to startResolutionForResult when a Play services connection failure has
	 * a resolution.
	 */
	private static final int REQUEST_RESOLVE_ERROR = 1000;
	/**
	 * Handle of the one-second DataItemGenerator job; destroyWatchReceiver cancels it with
	 * interruption.
	 */
	private ScheduledFuture<?> mDataItemGeneratorFuture;
	private ScheduledExecutorService mGeneratorExecutor;
	// Messages
	private String WEARABLE_DATA_PATH = "/wearable_data";
	/**
	 * Set from the binder in onServiceConnected and cleared when the service disconnects.
	 * doCreate's lifecycle stage dereferences it.
	 */
	private DataService mBoundService;
	private boolean mIsBound;
	public static boolean isFinished()
	{
		return finished;
	}
	/**
	 * Binds again only when no binding was requested yet or the service object has not arrived.
	 * mIsBound holds what bindService returned.
	 */
	private void bindDataService()
	{
		if(!mIsBound || mBoundService == null)
			mIsBound = bindService(new Intent(this, DataService.class), mConnection, Context.BIND_AUTO_CREATE);
	}
	private void unbindDataService()
	{
		if(mIsBound)
		{
			unbindService(mConnection);
			mIsBound = false;
		}
	}
	/**
	 * Chooses the start-up path from the service's state. A new service runs the full start-up
	 * from STAGE_CHECK_EVALUATION; one that already holds a lifecycle manager is reused and
	 * start-up resumes at STAGE_INIT_DATA, skipping the settings, storage and terms steps.
	 */
	private final ServiceConnection mConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			mBoundService = ((DataService.LocalBinder) service).getService();
			if(mBoundService.isNew())
			{
				if(SettingsManager.DEBUG) Log.d(TAG, "onCreate(): NEW service bound");
				// Starting the service as well as binding keeps it alive after onDestroy unbinds.
				// Only exit() stops it.
				startService(new Intent(DataScreen.this, DataService.class));
				MediaPlayer ringPlayer = MediaPlayer.create(DataScreen.this, R.raw.ring_sound);
				ringPlayer.start(); 
				// The full start-up waits 2500 ms, during which the intro layout stays on screen.
				mHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						doCreate(STAGE_CHECK_EVALUATION);
						// Cleared after the start-up has run, so the next activity bound to this
						// service takes the reuse path.
						mBoundService.setNew(false);
					}
				}, 2500);
			}else
			{
				if(SettingsManager.DEBUG) Log.d(TAG, "onCreate(): OLD service bound");
				mLifecycleManager = mBoundService.getLifecycleManager();
				settings = mLifecycleManager.getSettingsManager();
				fileManager = mLifecycleManager.getFileManager();
				// The screen manager has to exist before doCreate(STAGE_INIT_DATA), because the
				// GUI stage calls checkSensorMode and customizeScreen on it.
				screenManager = createDataScreenManager();
				doCreate(STAGE_INIT_DATA);
			}

		}
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			mBoundService = null;
		}
	};	
	/**
	 * Shows only the intro layout and registers the listeners. The data screen is built later,
	 * from the service connection callback.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(SettingsManager.DEBUG) Log.d(TAG, "onCreate(): starting");
		setContentView(R.layout.intro);
		createSubscriptions();
		// Posting defers the bind until after onCreate returns.
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				bindDataService();
			}
		});
		// Register ActionReceiver
		IntentFilter filter = new IntentFilter(ActionReceiver.ACTION);
		// Registered globally here and unregistered in onDestroy.
		registerReceiver(actionReceiver, filter);
		if(SettingsManager.DEBUG) Log.d(TAG, "onCreate(): done");
	}
	private BroadcastReceiver actionReceiver = new ActionReceiver();
	private FirmwareUpdateChecker firmwareUpdateChecker;
	/**
	 * Each case without a break falls into the next one. Starting at STAGE_CHECK_EVALUATION runs
	 * settings, file manager, storage check, lifecycle manager, terms, account and sensor, then
	 * GUI. STAGE_INIT_DATA runs only account, sensor and GUI, and STAGE_GUI runs only the last
	 * block. The missing-storage and terms branches break early and wait for a dialog button.
	 */
	private void doCreate(byte stage)
	{
		switch (stage)
		{
		case STAGE_CHECK_EVALUATION:
		case STAGE_PREFERENCES:
			this.settings = new SettingsManager(getApplicationContext());		
			this.settings.readAll();

		case STAGE_FILE_MANAGER:
			fileManager = new FileManager(getApplicationContext());

		case STAGE_CHECK_SD:
			// If the data folder cannot be set up, start-up stops at the storage dialog, whose
			// only button exits.
			if(!fileManager.initDataFolder())
			{
				showDialog(DIALOG_SDCARD_MISSING);
				break;
			}
		case STAGE_LIFECYCLE_MANAGER:
			// Any exception is only printed, and the fall-through continues with whatever fields
			// were set before it.
			try{
				mLifecycleManager = LifecycleManager.INSTANCE;
				mLifecycleManager.setSettingsManager(settings);
				mLifecycleManager.setFileManager(fileManager);
				// Hands the manager to the service, so a later binding takes the reuse path in
				// mConnection.
				mBoundService.setLifecycleManager(mLifecycleManager);
				mLifecycleManager.createWorkerThreads();
				screenManager = createDataScreenManager();
			}catch(Exception e)
			{
				e.printStackTrace();
			}

		case STAGE_CHECK_TERMS:
			// Start-up waits here until the terms dialog is answered. Accept resumes at
			// STAGE_CHECK_PASSWORD, which shares a case with STAGE_INIT_DATA.
			if(!settings.isTermsAccepted())
			{
				showDialog(DIALOG_TERMS);
				break;
			}
		case STAGE_INIT_DATA:
		case STAGE_CHECK_PASSWORD:
			handleCreateAccount();
			// true lets it start a new sensor connection when no connected sensor can be resumed.
			handleConnectSensor(true);
		case STAGE_GUI:
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			checkSensorMode();
			customizeScreen();
			// Starts the refresh thread only when none is alive, so repeated GUI stages do not
			// start extra threads.
			startScreenUpdate();
			// Closes any delayed-start progress dialog left open by getReady.
			if(progress != null)
			{
				progress.dismiss();
				progress = null;
			}
			// Posted, so the display starts after the current start-up step finishes.
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					mLifecycleManager.getAntDisplay().start();
				}
			});
			// The GUI stage can run several times, for example after every sensor-connect result.
			// Dropping the old checker's listener before creating a new one leaves one listener
			// registered.
			if(firmwareUpdateChecker != null) firmwareUpdateChecker.removeConnectionListener();
			firmwareUpdateChecker = new FirmwareUpdateChecker(this);
			firmwareUpdateChecker.setupConnectionListener();
			break;
		}
	}
	/**
	 * Inflates the data layout and sets it as the content, replacing the intro. It starts the
	 * watch link, then wraps the view in a DataScreenManager.
	 */
	private DataScreenManager createDataScreenManager()
	{
		View dataScreen = getLayoutInflater().inflate(R.layout.data_screen, null);
		setContentView(dataScreen);
		initWatchReceiver();
		return new DataScreenManager(this, dataScreen, mLifecycleManager);
	}
	/**
	 * Creates the single-thread executor, the Play services client with the Wearable API, and the
	 * local receiver for watch messages. It schedules DataItemGenerator with a one-second start
	 * and a one-second gap measured from the end of each run, then connects unless an error
	 * resolution is in progress.
	 */
	private void initWatchReceiver()
	{
		if(!receiverInitialized)
		{
			receiverInitialized = true;
			mGeneratorExecutor = new ScheduledThreadPoolExecutor(1);
			//Initialize Google Services to allow for communication with the watch
			mGoogleClient = new GoogleApiClient.Builder(this)
			.addApi(Wearable.API)
			.addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this).build();
			//Register Broadcast receiver to receive messages from the watch
			IntentFilter messageFilter = new IntentFilter(Intent.ACTION_SEND);
			LocalBroadcastManager.getInstance(this).registerReceiver(mWatchReceiver, messageFilter);
			if(SettingsManager.DEBUG) Log.d(TAG, "Timer scheduled");
			mDataItemGeneratorFuture = mGeneratorExecutor.scheduleWithFixedDelay(new DataItemGenerator(), 1, 1, TimeUnit.SECONDS);
			//Connect to Google Services
			if(!mResolvingError)
			{
				if(SettingsManager.DEBUG) Log.d(TAG, "Connecting GoogleClient");
				mGoogleClient.connect();
			}
		}
	}
	/**
	 * Reverses initWatchReceiver. The receiver field is nulled so a repeated call skips
	 * unregistering. Listeners are removed and the client disconnected only when no resolution is
	 * in progress.
	 */
	private void destroyWatchReceiver()
	{
		if(mWatchReceiver != null)
		{
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mWatchReceiver);
			mWatchReceiver = null;
		}
		if(mDataItemGeneratorFuture != null) mDataItemGeneratorFuture.cancel(true);
		//Disconnect from API onDestroy
		if(!mResolvingError && mGoogleClient != null)
		{
			Wearable.DataApi.removeListener(mGoogleClient, this);
			Wearable.MessageApi.removeListener(mGoogleClient, this);
			Wearable.NodeApi.removeListener(mGoogleClient, this);
			mGoogleClient.disconnect();
			if(SettingsManager.DEBUG) Log.i(TAG, "Disconnect Google Client");
		}
		receiverInitialized = false;
	}
	/**
	 * Opens the account screen whenever no account email is stored. It runs on each pass through
	 * the init stage.
	 */
	private void handleCreateAccount()
	{
		if(SettingsManager.loadSharedStringPreference(AccountPreferences.ACCOUNT_EMAIL) == null)
		{
			Intent intent = new Intent(this, AccountPreferences.class);
			startActivity(intent);
		}
	}
	/**
	 * Only switches sensor mode on; nothing here switches it back off.
	 */
	private void checkSensorMode()
	{
		if(mLifecycleManager.getSensorListener() != null && mLifecycleManager.getSensorListener().isConnected())
		{
			if(SettingsManager.DEBUG) Log.d(TAG, "Set sensor mode");
			screenManager.setSensorMode(true);
		}
	}
	/**
	 * First tries to resume a connected sensor. Only if that fails, onStart is true and the
	 * lifecycle manager asks for it does it start a connection to the configured address. onResume
	 * passes false, so it only resumes.
	 */
	private void handleConnectSensor(boolean onStart) 
	{
		if(SettingsManager.DEBUG) Log.d(TAG, "handleConnectSensor()");
		if(mLifecycleManager != null)
		{
			SensorListener sensorListener = mLifecycleManager.getSensorListener();
			if(!BluetoothSensor.startDrivingIfConnected(sensorListener))
			{
				if(onStart && mLifecycleManager.shouldConnectSensor())
				{
					connectSensor(ApplConfig.getSensorAddress());            
				}
			}
		}
	}
	private void connectSensor(String address) 
	{
		// The speed source is set to 1 before every attempt; the failed-connect and cancel paths
		// set it to 2.
		ApplConfig.setSpeedSource((byte) 1);
		
		// With no address, the discovery prompt appears only when no "BLE_HUB_SENSOR" address is
		// stored either; otherwise nothing happens.
		if(address == null)
		{
			if(LifecycleManager.INSTANCE.getSettingsManager().getSensorAddress("BLE_HUB_SENSOR") == null)
			{
				promptDiscoverSensor();
			}
		}else
		{
			// The factory picks the connect activity. Its result returns to onActivityResult under
			// REQUEST_CONNECT_DEVICE, and the flags keep it out of history and recents.
			Intent intent = new Intent(this, SensorConnectionFactory.INSTANCE.getConnectSensorActivityClass());
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			intent.putExtra(ConnectSensor.EXTRA_DEVICE_ADDRESS, address);
			intent.putExtra(ConnectSensor.PREFERENCE_NOT_ASK_AGAIN, settings.readBooleanPreference(ConnectSensor.PREFERENCE_NOT_ASK_AGAIN));
			startActivityForResult(intent, BluetoothSensor.REQUEST_CONNECT_DEVICE);	
		}		
	}
	/**
	 * A device picked in the system picker waits in BluetoothDeviceReceiver's static fields. The
	 * pending flag is cleared only once the device is bonded, so each onResume checks again until
	 * bonding finishes.
	 */
	private void connectIfPending() 
	{
		if(BluetoothDeviceReceiver.isDevicePickerPending)
		{
			BluetoothDevice device = BluetoothDeviceReceiver.mPendingDevice;
			device.getBluetoothClass();
			int bondState = device.getBondState();
			Log.i(TAG, "the bond state is " + bondState );
			//Initiate connection only in case the bond is established 
			if(bondState == BluetoothDevice.BOND_BONDED){
				BluetoothDeviceReceiver.isDevicePickerPending = false;
				connectSensor(device.getAddress());
			}
		}
	}
	/**
	 * The isFinishing check stops a dialog from being shown on an activity that is closing.
	 */
	private void promptDiscoverSensor() 
	{
		if(!isFinishing()) showDialog(DIALOG_DISCOVER_BLUETOOTH);	    
	}
	private void discoverSensor()
	{
		Intent intent = new Intent(this, SensorsListActivity.class);
		intent.putExtra(ConnectSensor.PREFERENCE_NOT_ASK_AGAIN, false);
		intent.putExtra(FindSensor.EXTRA_SHOULD_CONNECT, true);
		startActivity(intent);
	}
	/**
	 * The first tick comes after 120000 ms (2 minutes), then one every 60000 ms. Each tick moves
	 * to the UI thread, prompts for a sensor while none is configured and the terms are accepted,
	 * and stops the timer once an address exists.
	 */
	private void scheduleSensorPurchase()
	{
		mPurchaseTimerTask = new TimerTask()
		{
			@Override
			public void run() 
			{
				mHandler.post(new Runnable() 
				{
					public void run() 
					{
						if(ApplConfig.getSensorAddress() == null)
						{
							if(settings.isTermsAccepted())
								promptDiscoverSensor();
						}else    			
							cancelSensorPurchase();
					}
				});
			}      	
		};
		mPurchaseTimer = new Timer();
		mPurchaseTimer.schedule(mPurchaseTimerTask, 120000, 60000);
	}
	/**
	 * Nulls both fields so scheduleSensorPurchase can create a fresh timer.
	 */
	private void cancelSensorPurchase()
	{
		if(mPurchaseTimer != null) mPurchaseTimer.cancel();
		if(mPurchaseTimerTask != null) mPurchaseTimerTask.cancel();
		mPurchaseTimer = null;
		mPurchaseTimerTask = null;
	}
	/**
	 * Only the connect-device request is handled. Success saves the connected sensor and offers
	 * calibration; failure falls back to speed source 2 and re-applies the sport. In both cases
	 * the returned don't-ask-again choice is saved and the GUI stage runs again.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if(SettingsManager.DEBUG) Log.d(TAG, "onActivityResult " + requestCode + "|" + resultCode);
		if(requestCode == BluetoothSensor.REQUEST_CONNECT_DEVICE)
		{
			if(resultCode == RESULT_OK) { //The device is connected
				Toast.makeText(this, R.string.message_sensor_connected, Toast.LENGTH_SHORT).show();
				if(ApplConfig.getSensorAddress() != null) mLifecycleManager.getSettingsManager().saveSensor(ApplConfig.getSensorName(), ApplConfig.getSensorAddress());
				if(SettingsManager.DEBUG) Log.d(TAG, "onActivityResult() Sensor saved: "+ApplConfig.getSensorName()+", "+ApplConfig.getSensorAddress());
				showDialog(DIALOG_MAGNETIC_CALIBRATION);
			}
			else
			{
				ApplConfig.setSpeedSource((byte) 2);
				mLifecycleManager.handleChangeSport();
			}
			if(data != null)
				mLifecycleManager.getSettingsManager().savePreference(ConnectSensor.PREFERENCE_NOT_ASK_AGAIN, data.getBooleanExtra(ConnectSensor.PREFERENCE_NOT_ASK_AGAIN, false));
			// Re-running the GUI stage refreshes sensor mode and the screen for the new connection
			// state.
			doCreate(STAGE_GUI);
		}
	}//onActivityResult
	/**
	 * The screen stays on unless dimming is enabled in ApplConfig.
	 */
	private void customizeScreen()
	{
		screenManager.setKeepScreenOn(!ApplConfig.isDimming());
		screenManager.changeIcon();
		setTitle(getString(R.string.app_name));
	}//customizeScreen
	/**
	 * mGoogleClient stays null until the data screen is first built, so the first onStart skips
	 * this reconnect.
	 */
	protected void onStart() 
	{
		super.onStart();
		if(SettingsManager.DEBUG) Log.i(TAG, "onStart() : done");
		//Connect to Google Services
		if(!mResolvingError && mGoogleClient != null){
			if(SettingsManager.DEBUG) Log.d(TAG, "Connecting GoogleClient");
			mGoogleClient.connect();
		}
	};
	/*If activity is stopped - both onRestart() and onStart() will be called. But, if the 
	 * activity was paused(being hidden by the activity recent list) - only onResume() will be called.
	 */
	protected void onRestart()
	{
		// onStop stopped the refresh thread, so a restart re-reads settings, refreshes the screen
		// and starts the thread again. This relies on settings and mLifecycleManager having been
		// set by an earlier start-up.
		if(SettingsManager.DEBUG) Log.i(TAG, "onRestart()");
		settings.readAll();
		customizeScreen();
		startScreenUpdate();
		checkSensorMode();
		mLifecycleManager.setAirplaneMode(true, false);
		super.onRestart();
	};
	protected void onResume() 
	{	
		super.onResume();
		// Closes this screen when the lifecycle manager has already been closed elsewhere.
		if(LifecycleManager.INSTANCE != null && LifecycleManager.INSTANCE.isClosed())
			exit();
		if(SettingsManager.DEBUG) Log.i(TAG, "onResume()");
		// A device picked in the system picker takes priority; otherwise only an already connected
		// sensor is resumed.
		if(BluetoothDeviceReceiver.isDevicePickerPending)
		{
			if(SettingsManager.DEBUG) Log.d(TAG, "onResume(): pending ");
			connectIfPending();
		}else
		{
			handleConnectSensor(false);
		}
	};
	protected void onPause() 
	{
		super.onPause();
	};	
	protected void onStop()
	{	
		if(SettingsManager.DEBUG) Log.i(TAG, "onStop() : done");
		// Refreshing stops while the activity is not visible; onRestart starts it again.
		stopScreenUpdate();
		super.onStop();
	}	
	protected void onDestroy()
	{
		// Clears the static singleton subscriptions first, so they stop calling back into this
		// activity before the rest is torn down. Unbinding leaves the started service running.
		removeSubscriptions();
		if(screenManager != null) screenManager.close();
		unbindDataService();
		unregisterReceiver(actionReceiver);
		destroyWatchReceiver();
		if(firmwareUpdateChecker != null) firmwareUpdateChecker.removeConnectionListener();
		if(SettingsManager.DEBUG) Log.i(TAG, "onDestroy() : done");
		super.onDestroy();
	};	
	
	// =======================================================
	// Watch communication stuff
	// =======================================================
	
	public void sendNotification() {
		 
	       // The octal literal 001 equals 1. Each call reuses that id, so a new notification
	       // replaces the previous one instead of adding another.
	       int notificationId = 001;
	 
	        NotificationCompat.Builder notificationBuilder =
	                new NotificationCompat.Builder(this)
	                        .setSmallIcon(R.drawable.logo_new)
	                        .setContentTitle("Title")
	                        .setContentText("Android Wear Notification");
	 
	        // Get an instance of the NotificationManager service
	        NotificationManagerCompat notificationManager =
	                NotificationManagerCompat.from(this);
	 
	        // Build the notification and issues it with notification manager.
	        notificationManager.notify(notificationId, notificationBuilder.build());
	    }
	private BroadcastReceiver mWatchReceiver = new MessageReceiver();
	/**
	 * Receives the local ACTION_SEND broadcasts that onMessageReceived sends, carrying the watch
	 * message path in "message". "StartStop" toggles the start button and "Lap" adds a lap; any
	 * other text shows a toast with empty text.
	 */
	public class MessageReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String message = intent.getStringExtra("message");
			String messageToToast = "";
			Context testContext = getApplicationContext();
			int duration = Toast.LENGTH_SHORT;
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			switch (message)
			{
			case "StartStop":
				vibrator.vibrate(100);
				messageToToast = "Starting / Stopping";
				screenManager.toggleStartButton();
				break;
			case "Lap":
				vibrator.vibrate(100);
				// The lap number is read before incLap runs. With Protocol.getLap() at 2 the toast
				// says "Lap 2 complete", and then the lap count moves on.
				messageToToast = "Lap " + Protocol.getLap() + " complete";
				screenManager.incLap();
				break;
			default:
				break;
			}
			Toast toast = Toast.makeText(testContext, messageToToast, duration);
			toast.show();
		}
	}
	
	/**
	 * Clears the resolution flag and adds the data, message and node listeners. It creates the
	 * GoogleFitManager singleton with this client only if none exists yet.
	 */
	@Override
	public void onConnected(Bundle connectionHint) 
	{
		if(SettingsManager.DEBUG) Log.d(TAG, "Google API Client was connected");
		mResolvingError = false;
		Wearable.DataApi.addListener(mGoogleClient, this);
		Wearable.MessageApi.addListener(mGoogleClient, this);
		Wearable.NodeApi.addListener(mGoogleClient, this);
		if (GoogleFitManager.instance() == null) GoogleFitManager.createInstance(mGoogleClient);
	}
	@Override
	public void onConnectionSuspended(int cause)
	{
		if(SettingsManager.DEBUG) Log.d(TAG, "Connection to Google API client was suspended");
	}
	/**
	 * A failure with a resolution sets mResolvingError and shows the resolution screen; if that
	 * intent cannot be sent, it connects again. A failure without a resolution removes the
	 * listeners.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		if(SettingsManager.DEBUG) Log.d(TAG, "Connection Failed");
		if(!mResolvingError){
			if(result.hasResolution())
			{
				try
				{
					mResolvingError = true;
					result.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
				}catch (IntentSender.SendIntentException e)
				{
					mGoogleClient.connect();
				}
			} else
			{
				if(SettingsManager.DEBUG) Log.e(TAG, "Connection to Google API client has failed");
				mResolvingError = false;
				Wearable.DataApi.removeListener(mGoogleClient, this);
				Wearable.MessageApi.removeListener(mGoogleClient, this);
				Wearable.NodeApi.removeListener(mGoogleClient, this);  
			}
		}
	}
	@Override
	public void onDataChanged(DataEventBuffer dataEvents) {
		if(SettingsManager.DEBUG) Log.d(TAG, "onDataChanged: " + dataEvents);
		// The events are frozen so they stay usable after the buffer is closed on the next line.
		final List<DataEvent> events = FreezableUtils.freezeIterable(dataEvents);
		dataEvents.close();
		// Handling is moved to the UI thread, but a changed item on WEARABLE_DATA_PATH is only
		// logged and deleted items are ignored.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				for (DataEvent event : events)
				{
					Uri uri = event.getDataItem().getUri();
					String path = uri.getPath();
					if (event.getType() == DataEvent.TYPE_CHANGED) {
						// DataItem changed
						if (WEARABLE_DATA_PATH.equals(path) && SettingsManager.DEBUG) {
							Log.d(TAG, "onDataChanged " + WEARABLE_DATA_PATH);
						}
					} else if (event.getType() == DataEvent.TYPE_DELETED) {
						// DataItem deleted
					}
				}
			}
		});
	}
	@Override
	public void onMessageReceived(MessageEvent messageEvent)
	 {
		 if (SettingsManager.DEBUG) 
		   Log.d(TAG, "onMessageReceived() A message from watch was received:" +
				   messageEvent.getRequestId() + " " + messageEvent.getPath());
		 // The message path becomes the "message" extra. LocalBroadcastManager delivers it on the
		 // main thread to MessageReceiver.
		 LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Intent.ACTION_SEND).putExtra("message", messageEvent.getPath()));
	 }
	 //These methods are unnecessary, but we still need to implement them because we're using the same API
	 @Override
	 public void onPeerConnected(Node peer)
	 {
		 if (SettingsManager.DEBUG) Log.d(TAG, "onPeerConnected: " + peer);
	 }
	 @Override
	 public void onPeerDisconnected(Node peer)
	 {
		 if (SettingsManager.DEBUG) Log.d(TAG, "onPeerDisconnected: " + peer);
	}
	/**
	 * Undoes createSubscriptions, so the three singletons no longer refer to this activity after
	 * onDestroy.
	 */
	private void removeSubscriptions()
	{
		DelayedStartListener.INSTANCE.setStartListener(null);
		DistanceListener.INSTANCE.setListener(null);
		LocalNetworkManager.setDataScreen(null);
	}
	/**
	 * Registers this activity with the local network manager, the delayed-start listener and the
	 * distance listener. That lets them call back doStart, doStop, doLap, getReady,
	 * removeNotification and onPause(boolean).
	 */
	private void createSubscriptions()
	{
		LocalNetworkManager.setDataScreen(this);
		DelayedStartListener.INSTANCE.setStartListener(this);
		DistanceListener.INSTANCE.setListener(this);
	}
	private void showSportSelector()
	{
		showDialog(DIALOG_SPORT_SELECTOR);
	}
	/**
	 * The dialog position is an internal index and is converted to the external sport id that
	 * settings store. Choosing the current sport does nothing.
	 */
	private void selectSport(byte internalSportIndex)
	{
		byte sport = SportManager.INSTANCE.getExternalIndex(internalSportIndex);
		String sensorAddress = ApplConfig.getSensorAddress();
		if(settings.getSport() != sport)
		{
			settings.setSport(sport);
			settings.readAll();
			screenManager.stop();
			screenManager.reset();
			customizeScreen();
			mLifecycleManager.handleChangeSport();
			// The address is taken before the sport change. If it was "A" and the new sport's
			// settings give "B", a reconnect starts; if it was null, no reconnect happens.
			if(sensorAddress != null && !sensorAddress.equalsIgnoreCase(ApplConfig.getSensorAddress()))
				handleConnectSensor(true);
		}		
	}
	/**
	 * A one-shot alert fires after 300000 ms (5 minutes), or after 10000 ms when eval1 is set. On
	 * the timer thread it saves logging and sound, turns both off, then posts the matching dialog.
	 */
	private void scheduleEvalAlert()
	{
		evalTask = new TimerTask()
		{
			@Override
			public void run() 
			{
				log = ApplConfig.isLogOn();
				ApplConfig.setLogOn(false);
				sound = ApplConfig.isSoundsOn();
				ApplConfig.setSoundsOn(false);
				mHandler.post(new Runnable()
				{
					public void run() 
					{					
						if(eval1)
							showDialog(DIALOG_EVAL_ALERT2);
						else
							showDialog(DIALOG_EVAL_ALERT);					
					}
				});
			}      	
		};
		evalTimer = new Timer();
		long delay = eval1 ? 10*1000 : 5*60*1000;
		evalTimer.schedule(evalTask, delay);
	}
	/**
	 * Cancels both the task and its timer thread and nulls them.
	 */
	private void cancelEvalAlert()
	{
		if(evalTask != null) 
			evalTask.cancel();
		evalTask = null;
		if(evalTimer != null) 
			evalTimer.cancel();
		evalTimer = null;
	}
	/**
	 * Restores the saved flags and flips eval1 before scheduling again, so the delays alternate
	 * between 5 minutes and 10 seconds.
	 */
	private void resumeEval()
	{
		ApplConfig.setSoundsOn(sound);
		ApplConfig.setLogOn(log);
		eval1 = !eval1;
		scheduleEvalAlert();
	}
	/**
	 * The framework builds each dialog once per id through showDialog and reuses it afterwards.
	 * Values read here, such as the checked sport, are fixed when the dialog is first shown.
	 */
	protected Dialog onCreateDialog(final int id) 
	{		
		AlertDialog dialog = null;
		switch(id)
		{

		case DIALOG_SDCARD_MISSING :        
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.message_insert_sdcard)    						
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					exit();
				}
			})
			.setCancelable(false)
			.create(); 
			break;
		case DIALOG_EVAL_ALERT2:
			dialog = new AlertDialog.Builder(this)
			.setMessage(R.string.message_eval_alert2)    						
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					exit();
				}
			})
			.setCancelable(false)
			.create();
			break;

		case DIALOG_TERMS:
			// Html.fromHtml(...).toString() keeps only the text, dropping its formatting. Accept
			// records acceptance and resumes start-up at the password stage.
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.terms_title)    						
			.setMessage(Html.fromHtml(getString(R.string.terms_message)).toString())
			.setCancelable(false)
			.setPositiveButton("Accept", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					settings.termsAccepted();
					doCreate(STAGE_CHECK_PASSWORD);
				}
			})
			.setNegativeButton("Exit", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					exit();
				}
			}).create();			 
			break;
		case DIALOG_PASSWORD:
			final EditText inputPass = new EditText(this);
			// Allows numbers only. Both buttons save a value and resume at STAGE_INIT_DATA; Cancel
			// also clears ApplConfig.LICENCE_VALID.
			inputPass.setInputType(InputType.TYPE_CLASS_NUMBER);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.message_enter_password)    						
			.setView(inputPass)		
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					String pass = inputPass.getText().toString();
					settings.savePreference(PASSWORD, pass);					
					doCreate(STAGE_INIT_DATA);                        
				}
			})
			.setCancelable(false)
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					ApplConfig.LICENCE_VALID = false;
					settings.savePreference(PASSWORD, "");					
					doCreate(STAGE_INIT_DATA);
				}
			}).create();
			break;
		case DIALOG_EXIT_CONFIRM:
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.message_exit_confirm)    						
			.setCancelable(true)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					exit();
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
				}
			}).create();
			break;
		case DIALOG_SPORT_SELECTOR :
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.settings_sport_title)
			.setSingleChoiceItems(SportManager.INSTANCE.getSportArray(false), SportManager.INSTANCE.getInternalIndex(settings.getSport()), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if(SettingsManager.DEBUG) Log.d(TAG, "Sport selector=" + whichButton);
					dismissDialog(id);
					selectSport((byte)whichButton);
				}
			})
			.create();
			break;
		case DIALOG_DISCOVER_BLUETOOTH:
			TextView promptView = new TextView(this);
			promptView.setText(Html.fromHtml(getString(R.string.message_sensor_discover_prompt_text)));
			// LinkMovementMethod makes links in the HTML prompt clickable.
			promptView.setMovementMethod(LinkMovementMethod.getInstance());
			promptView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.message_sensor_discover_prompt_title)
			.setCancelable(true)
			.setPositiveButton(R.string.button_connect, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{					
					discoverSensor();						
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					// Declining discovery falls back to speed source 2, the same as a failed
					// connection.
					ApplConfig.setSpeedSource((byte) 2);
					mLifecycleManager.handleChangeSport();
				}
			}).create();
			// Sets the prompt as the dialog body with 10 pixels of spacing on each side.
			dialog.setView(promptView, 10, 10, 10, 10);
			break;
		case DIALOG_RESET_CONFIRM:
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.menu_reset)
			.setMessage(R.string.message_reset_confirm)
			.setCancelable(true)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					action(ACTION_RESET);
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
				}
			}).create();
			break;
		case DIALOG_MAGNETIC_CALIBRATION:
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.magnetic_calibration)
			.setMessage(R.string.message_sensor_calibrate_now)
			.setCancelable(true)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// The listener status is set to 13 before the calibration screen opens.
					if(mLifecycleManager.getSensorListener() != null){
						mLifecycleManager.getSensorListener().setStatus((byte) 13);
					}	
					// The progress dialog can be cancelled, but the delayed runnable still opens
					// calibration after ApplConfig.getUpdateDelay() milliseconds.
					final ProgressDialog calibrationDialog = ProgressDialog.show(DataScreen.this, null, getString(R.string.message_loading_calibration_screen), false, true);
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							calibrationDialog.cancel();
							Intent intent = new Intent(DataScreen.this, CalibrateSensorMagnetic.class);
							startActivityForResult(intent, BluetoothSensor.REQUEST_MAGNETIC_CALIBRATION);
						}
					}, ApplConfig.getUpdateDelay());
				}
			})
			.setNegativeButton(R.string.settings_button_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton)
				{
					Log.d(TAG, "Cancelling the magnetic calibration");
				}
			})
			.create();
			break;
		case DIALOG_ABOUT:
			String about = getString(R.string.settings_about_content);
	    	// Fills the {version} placeholder in the about text with the app's version name.
	    	about = about.replace("{version}", SettingsManager.getVersionName(this));
			
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.settings_about_dialog_title)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{}
			})
			.setCancelable(false)
			.setMessage(about)
			.create(); 
			break;
		// Continue toggles start, which schedules a delayed start because the trip is stopped.
		// Restart resets first, then toggles.
		case DIALOG_CONTINUE_OR_RESTART:
			dialog = new AlertDialog.Builder(this).setTitle(R.string.caption_trip_workout_continue)
			.setPositiveButton(R.string.button_trip_workout_contnue, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					action(ACTION_TOGGLE_START_STOP);
				}
			}).setNegativeButton(R.string.button_trip_workout_restart, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					action(ACTION_RESET);
					action(ACTION_TOGGLE_START_STOP);
				}
			})
			.setCancelable(false)
			.setMessage(R.string.message_trip_workout_continue)
			.create(); 
			break;
		}
		return dialog;

	}	
	/**
	 * Builds, shows and returns a non-cancelable prompt on any context; its OK button only closes
	 * it.
	 */
	public static Dialog displayAlert_ConnectPrompt(Context context)
	{
    	return new AlertDialog.Builder(context)
		.setTitle(R.string.message_sensor_retry_connect_text)
		.setCancelable(false)
		.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					
				}
			}).show();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.options_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		// Settings, sport and maps are disabled while a trip is running. The sport item always
		// gets the current sport's icon.
		boolean enable = !Protocol.isStarted();
		item = menu.findItem(R.id.menu_settings);
		item.setEnabled(enable);
		item = menu.findItem(R.id.menu_sport);
		item.setEnabled(enable);
		item.setIcon(SportManager.getSportIcon());
		item = menu.findItem(R.id.menu_maps);
		item.setEnabled(enable);
		// Once an account email is stored, the guide item is relabelled to manage account; both
		// labels open the account screen.
		if(SettingsManager.loadSharedStringPreference(AccountPreferences.ACCOUNT_EMAIL) != null)
		{
			item = menu.findItem(R.id.menu_guide);
			item.setTitle(R.string.menu_manage_account);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true;
		if (item.getItemId() == R.id.menu_settings)
		{
			openSettings();
		} else if (item.getItemId() == R.id.menu_help)
		{
			Intent intent = new Intent(this, HtmlViewer.class);
			intent.putExtra(HtmlViewer.EXTRA_FILE,
					"file:///android_asset/html/help.html");
			startActivity(intent);
		} else if (item.getItemId() == R.id.menu_exit)
		{
			showDialog(DIALOG_EXIT_CONFIRM);
		} else if (item.getItemId() == R.id.menu_maps)
		{
			startTripListActivity(null);
		} else if (item.getItemId() == R.id.menu_about)
		{
			showDialog(DIALOG_ABOUT);
		} else if (item.getItemId() == R.id.menu_guide)
		{
			Intent intent = new Intent(this, AccountPreferences.class);
			startActivity(intent);
		} else if (item.getItemId() == R.id.menu_sport)
		{
			showSportSelector();
		} else
		{
			// Returning false for unknown items lets the framework keep looking for a handler.
			success = false;
		}
		return success;
	}
	public void startTripListActivity(String filename)
	{
		Intent intent = new Intent(this, TripList.class);
		// The FileManager itself goes into the intent extra. From the menu the file name is null,
		// which selects no file.
		intent.putExtra("FILE_MANAGER", fileManager);
		intent.putExtra(TripList.SELECTED_FILE, filename);
		startActivity(intent);
	}
	public void handleAction(final int action)
	{
		// Posting runs the action on the UI thread after the current message, whatever thread the
		// caller is on.
		mHandler.post(new Runnable(){public void run(){action(action);}});
	}
	private void action(int action) 
	{
		((Vibrator)getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
		switch(action)
		{
		case ACTION_POWER_CLICK:
		case ACTION_GRADE_CLICK:
			// With a valid licence the power or grade settings open. Without one, the user is
			// asked to find a sensor if none is configured, or shown the licence sheet if one is.
			if(ApplConfig.checkLicense())
			{
				if(action == ACTION_GRADE_CLICK)
				{
					Intent intent = new Intent(this, GradePreferences.class);
					startActivity(intent);	
				}else if(action == ACTION_POWER_CLICK) 
				{
					Intent intent = new Intent(this, PowerPreferences.class);
					startActivity(intent);
				}

			}else if(ApplConfig.getSensorAddress() == null) {
					promptDiscoverSensor();
			} else
				new LicenseActionSheetFragment().show(getFragmentManager(), "DataScreen");
			break;
		case ACTION_HRM_CLICK:
			{
				Intent intent = new Intent(this, HrmPreferences.class);
				startActivity(intent);
			}
			break;
		case ACTION_SPEED_CLICK:
		{
			Intent intent = new Intent(this, CscHubActivity.class);
			startActivity(intent);
			break;		
		}
		case ACTION_CADENCE_CLICK:
		{
			Intent intent = new Intent(this, CscCrankActivity.class);
			startActivity(intent);
			break;		
		}
		case ACTION_DISTANCE_CLICK:
		{
			Intent intent = new Intent(this, WheelSizeActivity.class);
			startActivity(intent);
			break;		
		}
		case ACTION_LAP:
			screenManager.incLap();
			break;
		case ACTION_RESET:
			screenManager.reset();
			break;
		// Start and stop toggle only when the state differs, so repeating the command changes
		// nothing.
		case ACTION_START:
			if(!Protocol.isStarted())
				screenManager.toggleStartButton();
			break;
		case ACTION_STOP:
			if(Protocol.isStarted())
				screenManager.toggleStartButton();
			break;
		case ACTION_TOGGLE_START_STOP:
			if(!Protocol.isStarted())
			{
				// The trip does not start here. The delayed-start listener later calls getReady
				// and doStart, or removeNotification on cancel.
				DelayedStartListener.INSTANCE.scheduleStart(ApplConfig.getDelayedStart());
			} else 
			{
				screenManager.toggleStartButton();
				// Ask for a trip comment after stopping
				final Dialog dialog = new Dialog(this) {
					@Override
					protected void onCreate(Bundle savedInstanceState) {
						super.onCreate(savedInstanceState);
						setContentView(R.layout.put_comment);
						setTitle(R.string.caption_trip_comment);
						final Button okButton = (Button) findViewById(R.id.saveCommentButton);
						Button cancelButton = (Button) findViewById(R.id.cancelCommentButton);
						final EditText inputComment = (EditText) findViewById(R.id.commentEditView);
						okButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								mLifecycleManager.getLogScheduler().commentTrip(inputComment.getText().toString());
								dismiss();
							}
						});
						cancelButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								mLifecycleManager.getLogScheduler().commentTrip(null);
								dismiss();
							}
						});
					}
				};	
				dialog.show();	
			}
			break;
		}
	}
	@Override
	public void onClick(View v) 
	{
		int id = v.getId();
		Log.i(TAG, "onClick on " + v.getId());
		if(id == R.id.button_start_stop)
		{
			// Clicks are ignored while a two-button gesture is tracked or within 1 second of a
			// gesture reset, so releasing the buttons does not also start, stop or lap.
			if(!startInTouch && !lapInTouch && !waitingForRelease)
			{
				if(!isJustReset())
				{
					// A stopped trip with laps recorded asks whether to continue or restart
					// instead of toggling at once.
					if(!Protocol.isStarted() && Protocol.getLap() > 0)
						showDialog(DIALOG_CONTINUE_OR_RESTART);
					else action(ACTION_TOGGLE_START_STOP);
				}
			}
		}else if(id == R.id.button_reset)
			action(ACTION_RESET);
		else if(id == R.id.button_lap)
		{
			if(!startInTouch && !lapInTouch && !waitingForRelease)
			{
				if(!isJustReset()) action(ACTION_LAP);
			}
		}
		else if(id == R.id.data)
		{
			screenManager.switchScreen();
		}else if(id == R.id.sport_icon)
		{
			openSettings();
		}
	}
	/**
	 * Opens the settings screen for the stat view that was long-pressed. Other views return false,
	 * so normal handling goes on.
	 */
	@Override
	public boolean onLongClick(View v)
	{
		Log.i(TAG, "onLongClick on " + v.getId());
		int id = v.getId();
		if (id == R.id.stat_avg_grade)
		{
			action(ACTION_GRADE_CLICK);
		} else if (id == R.id.line3left)
		{
			action(ACTION_HRM_CLICK);
		} else if (id == R.id.power)
		{
			Log.i(TAG, "***************&&&&&&& !!!!!"+id);
			action(ACTION_POWER_CLICK);
		} else if (id == R.id.speedInt || id == R.id.accel)
		{
			action(ACTION_SPEED_CLICK);
		}
		else if (id == R.id.distance)
		{
			action(ACTION_DISTANCE_CLICK);
		}
		else if (id == R.id.line2left)
		{
			action(ACTION_CADENCE_CLICK);
		}
		else
		{
			return false;
		}
		return true;
	}
	/**
	 * Starts at the activity's creation time, so clicks and touches on the start and lap buttons
	 * are also ignored for the first second.
	 */
	private long mResetActionTimer = System.currentTimeMillis();
	private boolean isJustReset() {return System.currentTimeMillis() - mResetActionTimer < 1000;}
	private boolean lapInTouch, startInTouch, waitingForRelease;
	/**
	 * Also cancels the long vibration that ACTION_DOWN started.
	 */
	private void resetMultitouch()
	{
		Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.cancel();
		startInTouch = false;
		lapInTouch = false;
		waitingForRelease = false;
	}
	/**
	 * Tracks a press of both buttons. Example: press start, press lap, release start (lap still
	 * held, so waitingForRelease), release lap (waiting, so reset). The reset posts stop then
	 * reset and returns true, consuming the event. A single press and release only clears state
	 * and returns false, so the click still fires.
	 */
	public boolean onTouch(View v, MotionEvent event) 
	{
		if(v.getId() == R.id.button_start_stop || v.getId() == R.id.button_lap)
		{
			if(isJustReset()) return true;
			Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
			boolean resetAction = false;
			boolean startButton = v.getId() == R.id.button_start_stop ? true : false;
			if(!startButton && v.getId() != R.id.button_lap) return false;
			switch(event.getActionMasked())
			{
			case MotionEvent.ACTION_DOWN:
				// Vibrates for up to 5000 ms while a button is held; release or reset cancels it.
				vibrator.vibrate(5000);
				if(startButton) startInTouch = true;
				else lapInTouch = true;
				break;
			case MotionEvent.ACTION_UP:
				if(startButton)
				{
					startInTouch = false;
					if(lapInTouch) waitingForRelease = true;
					else if(waitingForRelease) resetAction = true;
					else resetMultitouch();
				}else
				{
					lapInTouch = false;
					if(startInTouch) waitingForRelease = true;
					else if(waitingForRelease) resetAction = true;
					else resetMultitouch();
				}
				break;
			}
			if(resetAction)
			{
				mResetActionTimer = System.currentTimeMillis();
				mHandler.post(new Runnable(){public void run(){action(ACTION_STOP);action(ACTION_RESET);}});
				resetMultitouch();
				return true;
			}
		}
		return false;
	}
	@Override 
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean result = true;
		switch(MotionEventCompat.getActionMasked(event))
		{
		case MotionEvent.ACTION_SCROLL:
			// A horizontal scroll value above 0.5 switches the data screen. Every scroll event is
			// consumed, and other events go to the default handler.
			if(event.getAxisValue(MotionEvent.AXIS_HSCROLL) > 0.5)
				screenManager.switchScreen();
			if(SettingsManager.DEBUG) Log.d(TAG, "Action was SCROLL" + event.getAxisValue(MotionEvent.AXIS_HSCROLL));
			break;
		default: 
			result = super.onTouchEvent(event);
		}
		return result;
	}	
	/**
	 * The service was started as well as bound, so it is stopped explicitly before the activity
	 * finishes.
	 */
	private void exit()
	{				
		finished = true;
		if(SettingsManager.DEBUG) Log.i("DataService", "stopping!!!!!");
		stopService(new Intent(this, DataService.class));
		finish();             
	}	
	private void openSettings()
	{		
		Intent intent = new Intent(this, SettingsList.class);       
		intent.putExtra("FILE_MANAGER", fileManager);
		startActivity(intent);       
	}
	/**
	 * Interrupting makes the thread's sleep throw, which ends its loop. An interrupt that lands
	 * between sleeps stays pending, so the next sleep throws at once.
	 */
	private void stopScreenUpdate()
	{
		if(testRunner != null) testRunner.interrupt();
		testRunner = null;
	}
	private void startScreenUpdate()
	{
		// Only one refresh thread runs. A live thread is kept, and a dead or missing one is
		// replaced.
		if(testRunner == null || !testRunner.isAlive())
		{
			Runnable r = new Runnable()
			{
				public void run() 
				{
					while(true)
					{
						// Each pass posts one refresh. Paused values blink only while the trip is
						// both started and paused and the blink flag is on.
						mHandler.post(new Runnable() {public void run(){ screenManager.update(mPauseBlink && Protocol.isPaused() && Protocol.isStarted());}});
						if(Protocol.isPaused())
						{
							mPauseBlinkCnt++;
							// The blink flag flips every mPauseBlinkSkip passes. With a 200 ms
							// screen rate, onPause(true) sets the skip to 3, so the flag flips
							// about every 600 ms.
							if(mPauseBlinkCnt >= mPauseBlinkSkip)
							{
								mPauseBlink = !mPauseBlink;
								mPauseBlinkCnt = 0;
							}
						}
						try 
						{
							Thread.sleep(ApplConfig.getScreenRate());						
						} catch (InterruptedException e) {
							break;
						}
					}
				}
			};
			testRunner = new Thread(r);
			testRunner.start();
		}
	}
	/**
	 * Called by the delayed-start listener, possibly off the UI thread, so the toggle is posted.
	 * It only starts a trip that is stopped.
	 */
	public void doStart()
	{
		if(!Protocol.isStarted()) mHandler.post(new Runnable() {public void run(){screenManager.toggleStartButton();}});		
	}
	public void getReady() 
	{
		// A mode of 0 shows nothing. Mode 1 shows the pedal message and any other mode the other
		// start message. Only one progress dialog exists at a time.
		if(ApplConfig.getDelayedStart() != 0)
		{
			int stringId = ApplConfig.getDelayedStart() == 1 ? R.string.message_start_pedal : R.string.message_start_v0;
			if(progress == null)
			{
				progress = new ProgressDialog(this);				
				progress.setCancelable(true);
				progress.setIndeterminate(true);
				progress.setTitle(R.string.message_start);
				progress.setMessage(getString(stringId)); 
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() 
				{				
					public void onCancel(DialogInterface dialog) 
					{
						DelayedStartListener.INSTANCE.cancelStart();						
					}
				});
				// The Cancel button cancels the dialog, which fires the cancel listener and so
				// cancels the delayed start.
				progress.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.settings_button_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) 
					{
						progress.cancel();						
					}
				});
				progress.show();
			}
		}		
	}
	/**
	 * Closes the start progress dialog on the UI thread; cancel adds a toast saying the start was
	 * cancelled.
	 */
	public void removeNotification(final boolean cancel)
	{
		mHandler.post(new Runnable() {
			public void run()
			{
				if(progress != null)
				{
					progress.dismiss();
					progress = null;
				}
				if(cancel)
					Toast.makeText(DataScreen.this, R.string.message_start_cancelled, Toast.LENGTH_SHORT).show();
			}
		});
	}
	public void doStop()
	{
		if(SettingsManager.DEBUG) Log.d(TAG, "doStop()");
		if(Protocol.isStarted()) mHandler.post(new Runnable() {public void run(){screenManager.toggleStartButton();}});		
	}
	public void doLap()
	{
		if(SettingsManager.DEBUG) Log.d(TAG, "doLap()");
		// Laps from the listener count only while a trip is running.
		if(Protocol.isStarted()) mHandler.post(new Runnable() {public void run(){screenManager.incLap();}});
	}
	/**
	 * Listener callback for pause state, not the lifecycle onPause. The skip is ceil(500 / screen
	 * rate): a 300 ms rate gives ceil(1.67) = 2 passes, so the flag flips every 600 ms. A rate of
	 * 0 gives infinity, cast to Integer.MAX_VALUE.
	 */
	public void onPause(boolean on)
	{
		if(SettingsManager.DEBUG) Log.d(TAG, "onPause(" + on + ")");
		if(on)
		{
			mPauseBlinkSkip = (int) Math.ceil(500f / (float) ApplConfig.getScreenRate());
			mPauseBlinkCnt = 0;
			mPauseBlink = true;
		} else mPauseBlink = false;
	}
	/**
	 * Until onPause(true) sets it, the blink flag flips on every pass.
	 */
	private int mPauseBlinkSkip = 1;
	/**
	 * Runs every second on the executor thread. Each bit of WatchSettings.getStatsShown() adds one
	 * stat: 0x1–0x8 speed and distance, 0x10–0x40 cadence, 0x80–0x200 heart rate, 0x400–0x1000
	 * power. A mask of 0x9 sends speed and distance. The map is reused, so a key once written
	 * keeps its last value after its bit is cleared.
	 */
	private final class DataItemGenerator implements Runnable
	{
		private int count = 0;
		DataMap dataMap = new DataMap();
		@Override
		public void run()
		{
			if((WatchSettings.getStatsShown() & 0x1) != 0)
				dataMap.putFloat("speed", Protocol.getAveragedSpeed());
			if((WatchSettings.getStatsShown() & 0x2) != 0)
				dataMap.putFloat("speed_avg", Protocol.getAvgSpeed());
			if((WatchSettings.getStatsShown() & 0x4) != 0)
				dataMap.putFloat("speed_max", Protocol.getMaxSpeed());
			if((WatchSettings.getStatsShown() & 0x8) != 0)
				dataMap.putFloat("distance", Protocol.getDistance());
			if((WatchSettings.getStatsShown() & 0x80) != 0)
				dataMap.putInt("heartRate", Protocol.getHeartRate());
			if((WatchSettings.getStatsShown() & 0x100) != 0)
				dataMap.putInt("heartRate_avg", Protocol.getHrmStats().getAvgHr());
			if((WatchSettings.getStatsShown() & 0x200) != 0)
				dataMap.putInt("heartRate_max", Protocol.getHrmStats().getMaxHr());
			if((WatchSettings.getStatsShown() & 0x400) != 0)
				dataMap.putFloat("power", Protocol.PowerStats.getCurrentPower());
			if((WatchSettings.getStatsShown() & 0x800) != 0)
				dataMap.putFloat("power_avg", Protocol.PowerStats.getAveragePower());
			if((WatchSettings.getStatsShown() & 0x1000) != 0)
				dataMap.putFloat("power_max", Protocol.PowerStats.getMaxPower());
			if((WatchSettings.getStatsShown() & 0x10) != 0)
				dataMap.putInt("cadence", Protocol.CadenceStats.getCurrentCadence());
			if((WatchSettings.getStatsShown() & 0x20) != 0)
				dataMap.putInt("cadence_avg", Protocol.CadenceStats.getAverage());
			if((WatchSettings.getStatsShown() & 0x40) != 0)
				dataMap.putInt("cadence_max", Protocol.CadenceStats.getMax());
			dataMap.putBoolean("started", Protocol.isStarted());
			dataMap.putBoolean("paused", Protocol.isPaused());
			dataMap.putLong("exactTimerStarted", Protocol.getExactTimerStarted());
			dataMap.putLong("exactTimerLast", Protocol.getExactTimerLast());
			dataMap.putByte("units", ApplConfig.getMeasuringUnit());
			dataMap.putInt("lap", Protocol.getLap());
			// The counter goes up on every run, so two items in a row never have the same content.
			dataMap.putFloat("dummy", (float)count++);
			dataMap.putBoolean("autoScroll", WatchSettings.getAutoScroll());
			dataMap.putInt("scrollDelay", WatchSettings.getScrollDelay());
			dataMap.putBoolean("screenTimeoutEnabled", WatchSettings.getScreenTimeoutEnabled());
			dataMap.putInt("screenTimeoutDelay", WatchSettings.getScreenTimeoutDelay());
			// The whole mask is sent as "scrollStats", so the watch receives the same selection
			// that chose the keys above.
			dataMap.putInt("scrollStats", WatchSettings.getStatsShown());
			dataMap.putInt("textColour", WatchSettings.getTextColour());
			dataMap.putInt("backgroundColour", WatchSettings.getBackgroundColour());
			dataMap.putInt("headerColour", WatchSettings.getHeaderColour());
			// Sends only while the client is connected; otherwise this run's values are kept in
			// the reused map and nothing is sent. Send failures are only logged.
			if (mGoogleClient.isConnected())
			{
				PutDataMapRequest putDMR = PutDataMapRequest.create(WEARABLE_DATA_PATH);
				putDMR.getDataMap().putAll(dataMap);
				PutDataRequest request = putDMR.asPutDataRequest();
				Wearable.DataApi.putDataItem(mGoogleClient, request).setResultCallback(new ResultCallback<DataApi.DataItemResult>()
				{
					@Override
					public void onResult(DataApi.DataItemResult dataItemResult)
					{
						if (!dataItemResult.getStatus().isSuccess()) {
							Log.e(TAG, "ERROR: failed to putDataItem2, status code: " + dataItemResult.getStatus().getStatusCode());
						}
					}
				});
			}
		}
	}
	
	// ========== Action receiver ===========
	
	public class ActionReceiver extends BroadcastReceiver
	{
		/**
		 * Intents with this action string carry an int action code in EXTRA_ACTION. The receiver
		 * is registered in onCreate.
		 */
		public static final String ACTION = "vc.core.DataScreen.ActionReceiver.COMMAND";
		public static final String EXTRA_ACTION = "ACTION";
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A missing extra gives ACTION_NONE, which only vibrates. Any code is posted through
			// handleAction to run on the UI thread.
			int action = intent.getIntExtra(EXTRA_ACTION, ACTION_NONE);
			Log.d(TAG, "ActionReceiver, action: " + action);
			handleAction(action);
		}
	}
}
