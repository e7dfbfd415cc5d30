/*
 * Runs the magnetic calibration screen for a connected sensor. A Calibrate button starts the
 * calibration and shows a 19-step progress bar, and a 20-second timer cancels the run if no result
 * arrives. calibrationFinished maps the sensor's result code to a table status and a dialog. The
 * draw and save actions use the X/Y/Z table kept in Protocol; when it is empty, they request it
 * from the sensor and record the pending action, which magneticTableReceived later runs. Plus and
 * minus buttons send a sensitivity command, and sensitivity updates from the data provider are
 * mirrored into Protocol and the text field. Background callbacks reach the views by posting to
 * mHandler.
 */
package somo.android.sensor;

import ac.core.LifecycleManager;
import ac.core.SettingsManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.veldetor.util.ProgressListener;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import somo.common.ApplConfig;
import somo.common.Protocol;
import somo.common.data.DataBean;
import somo.common.data.DataProvider;
import somo.common.data.DataProviderSubscriber;
import somo.common.data.sensor.SensitivityData;
import somo.common.data.sensor.SensorListener;
import somo.common.file.Logger;
import somo.common.view.MagneticCalibrationViewHandler;
import somo.phone.btcom.connection.IServerConnectionHandlerListener;

import vc.core.R;

public class CalibrateSensorMagnetic extends Activity implements View.OnClickListener, MagneticCalibrationViewHandler {
	/**
	 * Result codes given to calibrationFinished. TABLE_SIZE_INCORRECT and BAD_TABLE have no case
	 * of their own there, so they take the default path with table status 15.
	 */
	public static final byte CALIBRATION_RESULT_OK = 0;
	public static final byte CALIBRATION_RESULT_WEAK = 1;
	public static final byte CALIBRATION_RESULT_NO_ROTATION = 2;
	public static final byte CALIBRATION_RESULT_NO_ROTATION_2 = 3;
	public static final byte CALIBRATION_RESULT_NO_RETURN = 4;
	public static final byte CALIBRATION_RESULT_FAST_SPEEDDOWN = 5;
	public static final byte CALIBRATION_RESULT_TABLE_SIZE_INCORRECT = 6;
	public static final byte CALIBRATION_RESULT_BAD_TABLE = 7;
	public static final byte CALIBRATION_RESULT_BAD_TABLE_UNCLOSED = 8;
	public static final byte CALIBRATION_RESULT_BAD_TABLE_OVERLAP = 9;
	public static final byte CALIBRATION_RESULT_BAD_TABLE_OVERSATURATED = 10;
	/**
	 * Static and shared across instances. It is cleared at each calibration start, progress lines
	 * are added when ApplConfig.DEBUG is on, and it is written into the dump when
	 * SettingsManager.DEBUG is on.
	 */
	public static final List <String> CALIBRATION_MESSAGES = new ArrayList<String>();	
	private static final String TAG = "CalibrateSensorMagnetic";
	

	private LifecycleManager mLifecycleManager = LifecycleManager.INSTANCE;
	private View buttonCalibrate;
    private ProgressDialog progress;
	/**
	 * True from requestCalibrationStart until calibrationFinished or cancelCalibration. onDestroy
	 * cancels the run only while it is set.
	 */
	private boolean started;
	private TextView textFieldRange;
	private View buttonDrawTable;
	private static final int ACTION_ON_TABLE_NONE = 0;
	/**
	 * Holds the action to run when the requested table arrives. dumpMagneticTable and
	 * drawMagneticTable also check it, so a second request for the same action is ignored while
	 * one is pending.
	 */
	private int mActionOnReceiveTable;
	private ProgressListener progressListener;
	private static final int ACTION_ON_TABLE_DUMP = 1;
	private static final int ACTION_ON_TABLE_DRAW = 2;
	/**
	 * Set when a calibration starts and cleared only after a successful dump. While it is set, the
	 * back key offers to save the table instead of leaving.
	 */
	private boolean tableWasInvalidated;

	/**
	 * Reported through isCancelled. Set by cancelCalibration and reset to false at each start.
	 */
	private boolean cancelled;
	private Timer timer;
	private TimerTask task;	
	private SensorListener sensorListener;
	private Handler mHandler;
	private TextView sensitivityText;
	private ImageButton sensitivityPlus;
	private ImageButton sensitivityMinus;
	/**
	 * convertSensitivity returns this value minus its input in both directions, so the conversion
	 * undoes itself. For example, display value 3 becomes 5 for the sensor, and 5 becomes 3 again.
	 */
	private static int SENSITIVITY_SEEKBAR_MAX = 8;
	

	/**
	 * The field initializer has already set mLifecycleManager by this point. new Handler() binds
	 * to the looper of the thread that constructs the activity, and all posts below run on that
	 * thread.
	 */
	public CalibrateSensorMagnetic() {
		if (mLifecycleManager != null) {
			sensorListener = mLifecycleManager.getSensorListener();
		}
		mHandler = new Handler();
	}
	
	/**
	 * Listens for data type 12. It stores the sensor-side value in Protocol and shows the
	 * converted value, so a sensor value of 6 is displayed as 2. The text update is posted through
	 * mHandler.
	 */
	DataProviderSubscriber sensitivityListener = new DataProviderSubscriber() {			
		@Override
		public int getOrder() {
			return 0;
		}
		@Override
		public Collection<Integer> getDataTypes() {
			return Arrays.asList(new Integer[]{12});
		}
		@Override
		public void dataUpdated(final DataBean bean, DataProvider provider) {
			CalibrateSensorMagnetic.this.mHandler.post(new Runnable() {

				@Override
				public void run() {
					int convertedValue = ((SensitivityData) bean).getSensitivity();
					Protocol.setSensitivity(convertedValue);
					sensitivityText.setText(String.valueOf(convertSensitivity(convertedValue, false)));
				}
			});	
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a sensor listener no layout is set and the view fields stay null. onResume
		// checks for this.
		if (sensorListener == null) {
			Toast.makeText(getApplicationContext(), R.string.message_sensor_not_connected, Toast.LENGTH_LONG).show();
			CalibrateSensorMagnetic.this.finish();
		}
		else {
			setContentView(R.layout.sensor_magnetic_calibration);		
			textFieldRange = (TextView) findViewById(R.id.text_magnetic_field_range);		
			buttonCalibrate = findViewById(R.id.button_calibrate_magnetic);
			buttonCalibrate.setOnClickListener(this);
			buttonDrawTable = findViewById(R.id.button_draw_magnetic_table);
			buttonDrawTable.setOnClickListener(this);
			// Status 13 is the status this screen uses for calibration. requestCalibrationStart
			// and onDestroy set it as well.
			if (sensorListener.getStatus() != 13) {
				sensorListener.setStatus((byte) 13);
			}
			// Discard any pending input on the sensor connection
			IServerConnectionHandlerListener  sc = mLifecycleManager.getSensorListener()
					.getConnection();
			if (sc != null) {
				sc.purgeInputStream();
			}

			// The view handler and the sensitivity subscriber are both registered before the "o"
			// message is sent to the sensor.
			sensorListener.registerMagneticCalibrationViewHandler(this);
			
			createSeekBar();		
			mLifecycleManager.getDataProviderManager().registerDataProviderSubscriber(sensitivityListener);
			mLifecycleManager.getSensorListener().sendMessage("o");
		}
		

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The range line is shown only once a table is loaded. For example, it reads "size=120,
		// x=…, y=…, z=…".
		if (textFieldRange != null && Protocol.getTableX().size() > 0) {
			textFieldRange.setText("size=" + Protocol.getTableLength()
					+ ", x=" + Protocol.getMagneticXRange() 
					+ ", y=" + Protocol.getMagneticYRange() 
					+ ", z=" + Protocol.getMagneticZRange());
		}
	}
	@Override
	protected void onDestroy() {
		if (started) {
			// The cancel runs on this thread. It stops the timer and tells the sensor before the
			// activity goes away.
			cancelCalibration();
			// the screen is gone: the retry dialog that the cancel posts is not shown
			mHandler.removeCallbacksAndMessages(null);
		}
		if (mLifecycleManager.getDataProviderManager() != null) {
			mLifecycleManager.getDataProviderManager().unregisterDataProviderSubscriber(sensitivityListener);
		}
		if (sensorListener != null) {
			// A status of 10 is left as it is. Any other status is set back to 13.
			if (sensorListener.getStatus() != 10) {
				sensorListener.setStatus((byte) 13);
			}
			sensorListener.removeMagneticCalibrationViewHandler();
		}
		dismissProgress();
		super.onDestroy();
	}
	@Override
	public void onBackPressed() {
		// With a loaded table the dump starts at once and closes the screen after saving. Without
		// one, the user picks Save, which first requests the table and then dumps it, or Don't
		// Save, which closes the screen.
		if (tableWasInvalidated) {
			if ((Protocol.getTableX() != null) && (Protocol.getTableX().size() >= 1)) {
				dumpMagneticTable();
			}
			else {
				new AlertDialog.Builder(CalibrateSensorMagnetic.this).setMessage(R.string.settings_sensor_dump_magnetic_table_text)
				.setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dumpMagneticTable();
					}
				})
				.setNegativeButton(R.string.dont_save, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).create().show();
			}
		}
		else {
			finish();
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v == buttonCalibrate) {
			requestCalibrationStart();
		} else if (v == buttonDrawTable) {
			drawMagneticTable();
		}
	}
	
	private void createSeekBar() {
		sensitivityText = (TextView)findViewById(R.id.sensitivity_text);
		sensitivityPlus = (ImageButton)findViewById(R.id.sensitivity_plus);
		sensitivityMinus = (ImageButton)findViewById(R.id.sensitivity_minus);
		// Both buttons parse the current text, keep the value between 1 and 8, and send it even
		// when it did not change. For example, pressing plus at 8 still sends 8.
		sensitivityPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int val = Integer.parseInt(sensitivityText.getText().toString());
				if (val < 8) {
					val++;
				}
				updateSensitivity(val);
				sensitivityText.setText(String.valueOf(val));
			}
		});
		sensitivityMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int val = Integer.parseInt(sensitivityText.getText().toString());
				if (val > 1) {
					val--;
				}
				updateSensitivity(val);
				sensitivityText.setText(String.valueOf(val));
			}
		});
	}
	
	private void updateSensitivity(int val) {
		int value = convertSensitivity(val, true);
		if (SettingsManager.DEBUG) Log.d(TAG, "updateProgress(): from val=" + val + " to value=" + value);
		if (sensorListener != null && sensorListener.isConnected()) {
			// Sends the converted value in the form "u<value>>". For example, display value 5
			// sends "u3>".
			sensorListener.sendMessage("u" + value + ">");
		}
		else {
			Toast.makeText(this, R.string.message_sensor_not_connected, Toast.LENGTH_SHORT).show();
		}
	}

	private static int convertSensitivity(int value, boolean toSensor) {
		return (SENSITIVITY_SEEKBAR_MAX - value);
	}
	/*
	 * Saves the table to a file, requesting it from the sensor first if it wasn't loaded yet
	 */
	private void dumpMagneticTable() {
		// A dump is already waiting for the table, so a second request is ignored.
		if (mActionOnReceiveTable == ACTION_ON_TABLE_DUMP) {
			return;
		}
		if ((Protocol.getTableX() != null) && (Protocol.getTableX().size() >= 1)) {
			dismissProgress();
			// The file is written on a background thread while a cancelable spinner names the
			// target file in the "magnet" folder.
			final String dumpFile = Logger.getLogFileName("mgn", "csv", 0);
			progress = ProgressDialog.show(this, null, "Saving calibration table in magnet/" + dumpFile, true);
			progress.setCancelable(true);
			Runnable dumper = new Runnable() {				
				@Override
				public void run() {
					try {
						String tableStatus = "-";
						// Table status codes are turned into text. Codes without a case, such as 3
						// for an oversaturated table, keep "-".
						switch (Protocol.getTableStatus()) {
						case -1:
							tableStatus = "Unknown - no calibration during this session";
							break;
						case 0:
							tableStatus = "OK";
							break;
						case 1:
							tableStatus = "Unclosed";
							break;
						case 2:
							tableStatus = "Overlap";
							break;
						case 13:
							tableStatus = "Calibration wasn't completed";
							break;
						case 14:
							tableStatus = "General bad";
							break;
						case 15:
							tableStatus = "Calibration result unknown";
							break;
						}
						FileOutputStream os = mLifecycleManager.getFileManager().openFileOutput("magnet", dumpFile);
						// Each row is "x<TAB>y<TAB>z" followed by CRLF. The three Protocol lists
						// are read with the same index, so they are expected to have equal length.
						for (int i = 0; i < Protocol.getTableX().size(); i++) {
							os.write((Protocol.getTableX().get(i) + "\t" + Protocol.getTableY().get(i) + "\t" + Protocol.getTableZ().get(i) + "\r\n").getBytes());
						}				
						// The footer lines each begin with "#" after a CRLF, which sets them apart
						// from the numeric rows.
						os.write("\r\n#".getBytes());
						os.write(("Firmware version: " + ApplConfig.getFirmwareVersion()).getBytes());
						os.write("\r\n#".getBytes());
						os.write(("Sensitivity (0-min; 7-max): " + convertSensitivity(Protocol.getSensitivity(), false)).getBytes());
						os.write("\r\n#".getBytes());
						os.write(("Table status: " + Protocol.getTableStatus() + " (" + tableStatus + "); length=" + Protocol.getTableLength()).getBytes());
						os.write("\r\n#".getBytes());
						if (SettingsManager.DEBUG) {
							os.write("\r\nCalibration events:\r\n".getBytes());
							for (String msg : CALIBRATION_MESSAGES) {
								os.write(msg.getBytes());
								os.write("\r\n".getBytes());
							}					
						}
						os.flush();
						os.close();
						ApplConfig.setMagneticTableFile(dumpFile);					
						// After a two-second pause on the handler thread, the flag is cleared so
						// the back key no longer prompts, the spinner closes and the screen
						// finishes. When an exception occurs it is only logged, and this step is
						// skipped.
						mHandler.postDelayed(new Runnable() {							
							@Override
							public void run() {
								tableWasInvalidated = false;
								dismissProgress();
								CalibrateSensorMagnetic.this.finish();
							}
						}, 2000);
					}
					catch (Exception e) {
						Log.e(TAG, "dumpMagneticTable() ", e);
					}
				}
			};
			new Thread(dumper).start();
		}
		else {
			// No table is loaded yet, so the dump is marked as pending and magneticTableReceived
			// calls dumpMagneticTable again once the table arrives.
			mActionOnReceiveTable = ACTION_ON_TABLE_DUMP;
			requestMagneticTable();
		}
	}
	@Override
	public void magneticTableReceived() {
		//hide progress dialog now
		dismissProgress();
		// The pending action is reset to NONE before the action runs. Otherwise the guard at the
		// top of dumpMagneticTable or drawMagneticTable would see its own action and return
		// without doing anything.
		switch (mActionOnReceiveTable) {
		case ACTION_ON_TABLE_NONE:
			break;
		case ACTION_ON_TABLE_DUMP:
			mActionOnReceiveTable = ACTION_ON_TABLE_NONE;
			mHandler.post(new Runnable() {								
				@Override
				public void run() {
					dumpMagneticTable();						
				}
			});
			break;
		case ACTION_ON_TABLE_DRAW:
			mActionOnReceiveTable = ACTION_ON_TABLE_NONE;
			drawMagneticTable();
			break;
		}
		if (SettingsManager.DEBUG) Log.d(TAG, "magneticTableReceived()");
	}
	
	private void dismissProgress() {
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}
	}

	@Override
	public void calibrationFinished(final byte status) {
		if (SettingsManager.DEBUG) Log.d(TAG, "calibrationFinished:" + status, new Exception());
		// Called when the sensor reports a result. This stops the 20-second timeout so it cannot
		// cancel the run that just finished.
		started = false;
		stopTimer();
		if (progress != null) {
			mHandler.post(new Runnable() {		
				@Override
				public void run() {
					if (progress != null) {
						progress.dismiss();
					}
					progress = null;
				}
			});
		}
		String message;
		switch (status) {
		case CALIBRATION_RESULT_OK:			
			Protocol.setTableStatus(0);
			// The table length is turned into a percentage of 145 entries and kept between 0 and
			// 100. For example, length 116 gives 80%, and length 160 gives 110, which is then
			// capped at 100.
			int percentage = Math.round(100f * Protocol.getTableLength() / 145f);
			if (percentage > 100) {
				percentage = 100;
			}
			if (percentage < 0) {
				percentage = 0;
			}
			final String message1 = getString(R.string.message_sensor_calibrate_magnetic_complete) +  " " + percentage + "%";
			mHandler.post(new Runnable() {								
				@Override
				public void run() {
				// This success dialog can be dismissed. Done only closes it, and Retry starts a
				// new calibration.
				new AlertDialog.Builder(CalibrateSensorMagnetic.this).setCancelable(true).setMessage(message1).
						setPositiveButton(R.string.button_done, null).
						setNegativeButton(R.string.button_retry, new DialogInterface.OnClickListener() {							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								requestCalibrationStart();
							}
						}).create().show();
				}
			});
			return;
		// Weak and oversaturated results use a Back button. Unclosed and overlap results use
		// Ignore, and the remaining failures fall through to a Cancel button.
		case CALIBRATION_RESULT_WEAK:
			Protocol.setTableStatus(13);
			message = getString(R.string.message_sensor_calibrate_magnetic_failed_weak);
			showRetryCalibrationDialog(message, R.string.button_back);
			return;
		case CALIBRATION_RESULT_NO_ROTATION:
			Protocol.setTableStatus(13);
			message = getString(R.string.message_sensor_calibrate_magnetic_failed_no_rotation1);
			break;
		case CALIBRATION_RESULT_NO_ROTATION_2:
			Protocol.setTableStatus(13);
			message = getString(R.string.message_sensor_calibrate_magnetic_failed_no_rotation2);
			break;
		case CALIBRATION_RESULT_FAST_SPEEDDOWN:
			Protocol.setTableStatus(13);
			message = getString(R.string.message_sensor_calibrate_magnetic_failed_fast_speeddown);
			break;
		case CALIBRATION_RESULT_NO_RETURN:
			Protocol.setTableStatus(13);
			message = getString(R.string.message_sensor_calibrate_magnetic_failed_no_return);
			break;
		
		case CALIBRATION_RESULT_BAD_TABLE_UNCLOSED:
			Protocol.setTableStatus(1);
			message = getString(R.string.message_sensor_calibrate_magnetic_failed_bad_table_unclosed);
			showRetryCalibrationDialog(message, R.string.button_ignore);
			return;
		case CALIBRATION_RESULT_BAD_TABLE_OVERLAP:
			Protocol.setTableStatus(2);
			message = getString(R.string.message_sensor_calibrate_magnetic_failed_bad_table_overlap);
			showRetryCalibrationDialog(message, R.string.button_ignore);
			return;
		case CALIBRATION_RESULT_BAD_TABLE_OVERSATURATED:
			Protocol.setTableStatus(3);
			message = getString(R.string.message_sensor_calibrate_magnetic_failed_bad_table_oversaturated);
			showRetryCalibrationDialog(message, R.string.button_back);
			return;
		default:
			Protocol.setTableStatus(15);
			message = getString(R.string.message_sensor_calibrate_magnetic_failed);			
			break;
		}
		showRetryCalibrationDialog(message, R.string.settings_button_cancel);
	}
	/**
	 * Posts a retry dialog that cannot be dismissed. Its negative button enables the draw button
	 * again, unless that button is Ignore.
	 */
	private void showRetryCalibrationDialog(final String message, final int cancelButton) {
		mHandler.post(new Runnable() {								
			@Override
			public void run() {
				new AlertDialog.Builder(CalibrateSensorMagnetic.this).setCancelable(false).setMessage(message).
					setPositiveButton(R.string.button_retry, new DialogInterface.OnClickListener() {							
						@Override
						public void onClick(DialogInterface dialog, int which) {
							requestCalibrationStart();
						}
					}).setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {							
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (cancelButton != R.string.button_ignore) {
								buttonDrawTable.setEnabled(true);
							}
						}
					}).create().show();
			}
		});
	}
	@Override
	public boolean isCancelled() {
		return cancelled;
	}
	
	private void invalidateCalibrationTable() {
		tableWasInvalidated = true;
		Protocol.invalidateCalibrationTable();
	}
	
	private void requestMagneticTable() {
		// An open progress dialog is reused. When a new one is made, cancelling it drops the
		// pending action, discards pending input and tells the sensor to stop the calibration.
		if (progress == null) {
			progress = ProgressDialog.show(this, null, getString(R.string.message_sensor_loading_table), true);
			progress.setCancelable(true);
			progress.setCanceledOnTouchOutside(false);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// the table isn't coming: a later draw or save asks for it again
					mActionOnReceiveTable = ACTION_ON_TABLE_NONE;
					if (sensorListener.getConnection() != null) {
						sensorListener.getConnection().purgeInputStream();
					}
					sensorListener.cancelMagneticCalibration();
				}
			});

		}
		sensorListener.requestMagneticTable();
	}
	/*
	 * Draw table or call request table if it wasn't loaded yet
	 */
	private void drawMagneticTable() {
		// A draw is already waiting for the table, so a second request is ignored.
		if (mActionOnReceiveTable == ACTION_ON_TABLE_DRAW) {
			return;
		}
		if ((Protocol.getTableX() != null) && (Protocol.getTableX().size() >= 1)) {
			Intent intent = new Intent(this, DrawDynamicData.class);
			// The drawing screen is left out of the back stack and out of the recent-apps list.
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			startActivity(intent);
		}
		else{
			mActionOnReceiveTable = ACTION_ON_TABLE_DRAW;
			requestMagneticTable();		
		}
	}
	
	private void requestCalibrationStart() {
		// The stored table is discarded first, so any later draw or save has to request a fresh
		// table from the sensor.
		invalidateCalibrationTable();
		sensorListener.setStatus((byte) 13);
		SensorListener.testStatus = "init1";
		CALIBRATION_MESSAGES.clear();
		progress = new ProgressDialog(this);
		progress.setTitle(getString(R.string.settings_sensor_magnetic_calibration_title));
		progress.setMessage(getString(R.string.message_sensor_calibrate_magnetic_progress));
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setIndeterminate(false);
		// The progress value is the sensor status minus 96, so status 96 shows as 0 and status 115
		// shows as 19, the maximum.
		progress.setMax(19);
		progress.setProgress(0);
		// The dialog cannot be dismissed by the user. Its cancel listener fires only when cancel()
		// is called on the dialog.
		progress.setCancelable(false);
		progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelCalibration();
			}
		});
		progress.show();
		progressListener = new ProgressListener() {
			@Override
			public void updateProgress(int percentage, int status) {
				if (progress != null) {
					progress.setProgress(status - 96);
				}
				if (ApplConfig.DEBUG) {
					Log.d(TAG, "progress updated: " + status);
					CALIBRATION_MESSAGES.add("progress updated, status: " + status);
				}
			}
		};
		// The start command is posted to the handler, so it runs after the dialog has been shown.
		mHandler.post(new Runnable() {			
			@Override
			public void run() {
				sensorListener.startMagneticCalibration();
			}
		});
		started = true;
		cancelled = false;
		startTimer();
	}
	
	/**
	 * Reached from the Timer thread when the time runs out, or from onDestroy. The purge is
	 * wrapped in a try because getConnection may return null. All view work is posted to mHandler.
	 */
	private void cancelCalibration() {		
		started = false;
		stopTimer();
		SensorListener.testStatus = "cancel0";
		cancelled = true;
		try {
			sensorListener.getConnection().purgeInputStream();
		}
		catch (Exception e) {
			Log.e(TAG, "cancelCalibration()", e);
		}
		sensorListener.cancelMagneticCalibration();
		mHandler.post(new Runnable() {			
			@Override
			public void run() {
				if (progress != null) {
					progress.dismiss();
					progress = null;
				}
				buttonCalibrate.setEnabled(true);
				buttonDrawTable.setEnabled(true);
				// A cancel, including one caused by the timeout, ends with the timeout retry
				// dialog and a Cancel button.
				showRetryCalibrationDialog(getString(R.string.message_sensor_calibrate_magnetic_failed_timeout), R.string.settings_button_cancel);
			}
		});				
	}
	
	private void startTimer() {
		task = new TimerTask() {
			@Override
			public void run() {
				// Time is over at last	
				cancelCalibration();
			}
		};
		timer = new Timer();
		// This is a one-shot timeout. If no result arrives within 20000 ms, cancelCalibration runs
		// on the Timer's own thread.
		timer.schedule(task, 20000L);	
	}
	
	/**
	 * Cancels both the Timer and its task and clears the references, so calling it again does
	 * nothing.
	 */
	private void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (task != null) {
			task.cancel();
			task = null;
		}
	}

	@Override
	public ProgressListener getProgress() {
		// Returns the listener created by the most recent requestCalibrationStart. It is null
		// until the first calibration has started.
		return progressListener;
	}
}
