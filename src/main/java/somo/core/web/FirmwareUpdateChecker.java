/*
 * Watches local broadcasts for a connected sensor's firmware version, checks the web service in
 * the background for a newer build, and offers the user an update dialog. setupConnectionListener
 * registers the receiver and removeConnectionListener removes it. The receiver normalises the
 * sensor type and version, then runs a FirmwareUpdateCheckerAsyncTask. Its doInBackground returns
 * either null or {server version, current version, type}, and onPostExecute uses that array on the
 * UI thread to build the dialog. The Handler made in the constructor closes that dialog after ten
 * seconds.
 */
package somo.core.web;

import ac.core.LifecycleManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.vc.ble.csc.CSCSensorListener;
import com.vc.ble.profile.BleProfileService;
import com.vc.ble.profile.BleProfileServiceReadyActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import somo.common.ApplConfig;

import vc.core.R;

public class FirmwareUpdateChecker {

	public static final String PREFERENCE_NOT_ASK_AGAIN = "SENSOR_FIRMWARE_NORETRY";

	/**
	 * Compares only the third dot-separated segment of each version, read as a yyMMdd date, so
	 * both strings need at least three segments. Example: "1.2.150301" against "1.2.150615" gives
	 * 1 Mar 2015 against 15 Jun 2015, which is later, so the result is true. Equal dates or a
	 * segment that fails to parse give false.
	 */
	public static boolean isNewFirmware(String currentFWVersion, String fwVersion) {

		if (ApplConfig.DEBUG)
			Log.d(TAG, "isNewFirmware(): " + currentFWVersion + " ? " + fwVersion);

		SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
		try {
			Date currentDate = sdf.parse(currentFWVersion.split("\\.")[2]);
			Date newDate = sdf.parse(fwVersion.split("\\.")[2]);
			if (newDate.after(currentDate))
				return true;
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return false;
	}
	private static final String TAG = FirmwareUpdateChecker.class.getSimpleName();
	private final Activity mActivity;

	private final Handler mHandler;

	public FirmwareUpdateChecker(Activity iActivity) {
		mActivity = iActivity;
		mHandler = new Handler();
	}

	/**
	 * Inserts "REV" before the last underscore when the REV profile is active and the type lacks
	 * it, e.g. "CSC_SPEED" becomes "CSCREV_SPEED". The type must contain an underscore, which the
	 * receiver checks before calling.
	 */
	public static String addRevProfile(String deviceType, boolean isRevProfile) {
		String type=(isRevProfile&&!deviceType.contains("REV")?deviceType.substring(0,  deviceType.lastIndexOf("_"))+"REV"+deviceType.substring( deviceType.lastIndexOf("_"))   : deviceType);
			
		return type;
	}

	class FirmwareUpdateCheckerAsyncTask extends AsyncTask<String, Integer, String[]> {

		@Override
		protected String[] doInBackground(String... params) {
			// The parameters must arrive in the order type, address, version, as the receiver
			// passes them.
			String sensorType = params[0];
			String address = params[1];
			String fwVersion = params[2];

			FileUploader webService = LifecycleManager.INSTANCE.getFileUploader();
			try {
				String[] resultSet = webService.requestFirmwareUpdate(address, fwVersion, sensorType);
				if (resultSet != null && resultSet.length > 0) {
					String web_fw_version = resultSet[0];
					// A server version that already contains the current one means the sensor is
					// up to date, so the date comparison is skipped.
					if (!web_fw_version.contains(fwVersion)) {
						if (isNewFirmware(fwVersion, web_fw_version)) {
							return new String[] { web_fw_version, fwVersion, sensorType };
						}
					}
				}
			} catch (CommunicationException e) {
				Log.e(TAG, "Failed to check firmware udpate", e);
			}
			return null;

		}

		@Override
		protected void onPostExecute(final String[] result) {
			if (result != null) {

				final String sensorType = result[2];

				String msg = mActivity.getString(R.string.message_sensor_new_firmware_available, result[0], sensorType);

				// append the upgrade hint for sensor types without the REV profile
				if (!sensorType.contains("REV")) {
					String revHint = mActivity.getString(R.string.message_sensor_firmware_upgrade_rev);
					msg += "\n\n" + revHint;
				}
				final AlertDialog dialog = new AlertDialog.Builder(mActivity).setTitle(R.string.settings_sensor_firmware_summary).setMessage(msg)
						.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// open the activity of this sensor type and start the update on enter
								Intent sensorActivity = new Intent(mActivity, CSCSensorListener.ACTIVITIES.get(sensorType));
								sensorActivity.putExtra(BleProfileServiceReadyActivity.EXTRA_START_UPDATE_ON_ENTER, true);
								FirmwareUpdateChecker.this.mActivity.startActivity(sensorActivity);
							}
						}).setNeutralButton(R.string.update_later, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).create();

				dialog.show();
				// Closes the dialog automatically after 10000 ms if the user has not answered.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (dialog != null && dialog.isShowing())
							dialog.dismiss();
					}
				}, 10000);
			}

		}
	}

	private static IntentFilter makeIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BleProfileService.BROADCAST_SENSOR_VERSION);
		return intentFilter;
	}

	private final BroadcastReceiver mCommonBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			final String deviceAddress = intent.getStringExtra(BleProfileService.EXTRA_DEVICE_ADDRESS);
			String sensorType = intent.getStringExtra(BleProfileService.EXTRA_DEVICE_TYPE);
			String deviceName = intent.getStringExtra(BleProfileService.EXTRA_DEVICE_NAME);

			if (BleProfileService.BROADCAST_SENSOR_VERSION.equals(action)) {
				// The "don't ask again" key is built from the raw broadcast type, before REV
				// adjustment.
				boolean notRetry = LifecycleManager.INSTANCE.getSettingsManager().readBooleanPreference(PREFERENCE_NOT_ASK_AGAIN + sensorType);
				if (!notRetry) {
					boolean isRevProfile = intent.getBooleanExtra(BleProfileService.EXTRA_DEVICE_REV, false);
					if (sensorType != null && sensorType.contains("_")) {
						sensorType = addRevProfile(sensorType, isRevProfile);
						String fwVersion = intent.getStringExtra(BleProfileService.EXTRA_SENSOR_VERSION);
						if (fwVersion != null && fwVersion.lastIndexOf('.') >= 1) {
							// Drops the last dot segment, e.g. "1.2.150301.7" becomes
							// "1.2.150301". The date then sits at index 2 for isNewFirmware. A
							// version with no dot after its first character is ignored.
							fwVersion = fwVersion.substring(0, fwVersion.lastIndexOf('.'));
							if (ApplConfig.DEBUG)
								Log.d(TAG, "CommonBroadcastReceiver: action=" + action + " address=" + deviceAddress + ", type=" + sensorType + ", deviceName: " + deviceName
										+ " version=" + fwVersion);
							(new FirmwareUpdateCheckerAsyncTask()).execute(new String[] { sensorType, deviceAddress, fwVersion });
						}
					}
				}
			}
		}
	};

	public void setupConnectionListener() {
		LocalBroadcastManager.getInstance(LifecycleManager.applicationContext).registerReceiver(mCommonBroadcastReceiver, makeIntentFilter());
	}

	/** Undoes setupConnectionListener when the activity goes away. */
	public void removeConnectionListener() {
		LocalBroadcastManager.getInstance(LifecycleManager.applicationContext).unregisterReceiver(mCommonBroadcastReceiver);
	}
}
