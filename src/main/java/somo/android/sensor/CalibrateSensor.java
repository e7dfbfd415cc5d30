/*
 * Lets the user calibrate a connected sensor from a preference screen. On creation it registers as
 * the magnetic calibration view handler with the shared sensor listener and, if the protocol's X
 * table is empty, requests the magnetic table behind a cancelable spinner that
 * magneticTableReceived dismisses. The calibration distance preference is range-checked before it
 * reaches ApplConfig, and the calibrate action starts calibration with this activity as the
 * callback. Results come back through setCurrentValue and notifyIncorrectResult, and onDestroy
 * unregisters both handlers.
 */
package somo.android.sensor;

import ac.core.LifecycleManager;
import ac.core.SettingsManager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.veldetor.util.ProgressListener;

import somo.common.ApplConfig;
import somo.common.Protocol;
import somo.common.data.sensor.SensorListener;
import somo.common.view.CalibrationViewHandler;
import somo.common.view.MagneticCalibrationViewHandler;

import vc.core.R;

public class CalibrateSensor extends PreferenceActivity implements CalibrationViewHandler,
   MagneticCalibrationViewHandler, Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener
{

	private static final String TAG = "CalibrateSensor";

	private static final int DIALOG_CALIBRATION = 0;

	private LifecycleManager mLifecycleManager = LifecycleManager.INSTANCE;
	/**
	 * Read once, when the activity is constructed; a null value means no sensor is connected,
	 * which onCreate and onDestroy both check.
	 */
	private SensorListener sensorListener = mLifecycleManager.getSensorListener();
	private ProgressDialog calibrationDialog, magneticTableDialog;
	/**
	 * Created with the activity, so it is bound to the creating thread; sensor callbacks post
	 * their toasts through it instead of touching the UI directly.
	 */
	private Handler mHandler = new Handler(); //Handler associated with UI thread

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		SettingsManager.setSharedPreferencesName(this);
		addPreferencesFromResource(R.xml.sensor_settings_calibrate);
		// Without a listener the screen is closed at once, so the preference listeners are never
		// attached.
		if (sensorListener == null)
		{
			Toast.makeText(getApplicationContext(), R.string.message_sensor_not_connected,
				Toast.LENGTH_LONG).show();
			finish();
		}
		else
		{
			setListeners();
			// Registered before the table request so that the magneticTableReceived callback can
			// reach this activity.
			sensorListener.registerMagneticCalibrationViewHandler(this);
			// An empty X table is taken to mean the magnetic table has not been loaded yet;
			// otherwise no request or spinner is made.
			if (Protocol.getTableX().size() == 0)
			{
				if (magneticTableDialog == null)
				{
					magneticTableDialog = ProgressDialog.show(
						this, null, getString(R.string.message_sensor_loading_table),
						true);
					magneticTableDialog.setCancelable(true);
					magneticTableDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Cancelling the spinner discards pending input on the sensor
							// connection and then cancels the magnetic calibration.
							sensorListener.getConnection().purgeInputStream();
							sensorListener.cancelMagneticCalibration();
						}
					});
				}
				sensorListener.requestMagneticTable();
			}
		}
	}
	
	@Override
	protected void onDestroy()
	{
		// Null here when onCreate finished early because no sensor was connected.
		if (sensorListener != null)
		{
			sensorListener.removeMagneticCalibrationViewHandler();
			sensorListener.removeCalibrationViewHandler();
		}
		super.onDestroy();
	}
	
	private void setListeners()
	{
		getPreferenceScreen().findPreference(getString(R.string.settings_sensor_calibration_distance))
			.setOnPreferenceChangeListener(this);
		getPreferenceScreen().findPreference(getString(R.string.settings_sensor_calibrate_action))
			.setOnPreferenceClickListener(this);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.preference.Preference.OnPreferenceClickListener#onPreferenceClick(android.preference.Preference)
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (SettingsManager.DEBUG)
		{
			Log.i(TAG, "onPreferenceClick(" + preference + ")");
		}
		// Only the calibrate action key starts calibration, but true is returned for every clicked
		// preference.
		if (preference.getKey().equals(getString(R.string.settings_sensor_calibrate_action)))
		{
			calibrationDialog = new ProgressDialog(this);
			calibrationDialog.setCancelable(true);
			calibrationDialog.setButton2(getString(R.string.settings_sensor_calibrate_action_stop_title),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
						int whichButton)
					{
						sensorListener.stopCalibration();
					}
				});
			// Calibration is started before the dialog appears; the dialog's stop button calls
			// stopCalibration on the same listener.
			sensorListener.startCalibration(this);
			calibrationDialog.show();
		}
		return true;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		boolean accepted = true;
		if (SettingsManager.DEBUG)
		{
			Log.i(TAG, "onPreferenceChange(" + preference + ", " + newValue + ")");
		}
		if (preference.getKey().equals(getString(R.string.settings_sensor_calibration_distance)))
		{
			// Returning false from this listener rejects the change, so the preference keeps its
			// previous value.
			boolean result = updateCalibrationDistance((String)newValue);
			if (!result)
			{
				showError(R.string.message_sensor_calibration_distance_wrong_m);
				accepted = false;
			}
		}
		return accepted;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		case DIALOG_CALIBRATION:
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.settings_sensor_calibrate_progress_title)
				.setMessage(R.string.settings_sensor_calibrate_progress_message)
				.setCancelable(true)
				.setPositiveButton(R.string.settings_sensor_calibrate_action_stop_title,
					new DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog,
							int whichButton)
						{
							sensorListener.stopCalibration();
						}
					})
				.create();
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	/**
	 * Reads the calibration distance set by the user. 
	 * @param newValue calibration distance specified by the user
	 * @return true if the new value is correct, otherwise false.
	 */
	private boolean updateCalibrationDistance(String newValue)
	{
		if (SettingsManager.DEBUG) Log.d(TAG, "updateCalibrationDistance()");
		float dist = 0;
		try
		{
			dist = Float.parseFloat(newValue);
		}
		catch(NumberFormatException e)
		{
			return false;
		}
		// The accepted range is 10 to 5000 inclusive: "10" and "5000" pass, "9.5" and "5001" fail,
		// and "abc" already failed in parsing above.
		if (dist < 10 || dist > 5000)
		{
			return false;
		}
		// Reached only after both the parse and the range check succeed.
		ApplConfig.setCalibrationDistance(dist);
		return true;
	}
	
	/*
	 * (non-Javadoc)
	 * @see somo.common.view.CalibrationViewHandler#setCurrentValue(int)
	 */
	@Override
	public void setCurrentValue(int factor)
	{
		if (SettingsManager.DEBUG) Log.d(TAG, "setCurrentValue():" + factor);
		// The toast is queued for the handler's thread, while the factor below is saved straight
		// away on the calling thread.
		mHandler.post(new Runnable()
		{
			
			@Override
			public void run()
			{
				Toast.makeText(getApplicationContext(), getString(R.string.message_sensor_calibration_complete) + " "
					+ factor,
					Toast.LENGTH_LONG).show();
			}
		});
		mLifecycleManager.getSettingsManager().saveSensorCalibration(factor);
	}

	@Override
	public void calibrationFinished(byte steps)
	{
		if (sensorListener != null)
		{
			// Only the magnetic calibration handler is removed here; the calibration view handler
			// stays registered until onDestroy.
			sensorListener.removeMagneticCalibrationViewHandler();
		}
	}

	/**
	 * Shows Toast informing about wrong value.
	 * @param string resource with message
	 */
	private void showError(int string)
	{
		Toast.makeText(this, string, Toast.LENGTH_LONG).show();
	}

	/**
	 * Shows Toast informing about wrong value.
	 * @param string message
	 */
	private void showError(String string)
	{
		Toast.makeText(this, string, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Starts calibration.
	 * Use it only as callback for button!
	 * @param v
	 */
	public void startCalibration(View v)
	{
		if (SettingsManager.DEBUG) Log.i(TAG, "startCalibration()");
		// showDialog builds the dialog through onCreateDialog on first use and reuses it
		// afterwards, unlike the fresh ProgressDialog made in onPreferenceClick.
		showDialog(DIALOG_CALIBRATION);
		sensorListener.startCalibration(this);
	}
	
	/*
	 * (non-Javadoc)
	 * @see somo.common.view.CalibrationViewHandler#notifyIncorrectResult(java.lang.Exception)
	 */
	@Override
	public void notifyIncorrectResult(Exception ex) {
		if (SettingsManager.DEBUG) Log.d(TAG, "notifyIncorrectResult():" + ex);
		// Posted like setCurrentValue, so the toast is shown on the handler's thread; the
		// exception itself is only logged when debugging.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), R.string.message_sensor_calibration_incorrect_result,
					Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public ProgressListener getProgress()
	{
		return null;
	}

	@Override
	public boolean isCancelled()
	{
		return true;
	}

	@Override
	public void magneticTableReceived()
	{
		// The null check makes a repeated call harmless, and clearing the field lets a later
		// empty-table check create a new spinner.
		if (magneticTableDialog != null)
		{
			magneticTableDialog.dismiss();
			magneticTableDialog = null;
		}
	}
}
