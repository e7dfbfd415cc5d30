/*
 * Translates calibration progress and failure codes from the sensor into calls on a magnetic
 * calibration view handler and its progress listener. onFail maps a status byte and a reason byte
 * to an error code, and onFinish reports success as code 0.
 */
package com.vc.ble;

import android.util.Log;

import com.veldetor.util.ProgressListener;

import somo.common.view.MagneticCalibrationViewHandler;

public class CalibrationListener {
	private final String TAG = "CalibrationListener";
	public static final byte INFO_CALIBRATION_STARTED = 96;
	public static final byte INFO_CALIBRATION_FAILED_SMALL_RANGE = 98;

	public static final byte INFO_CALIBRATION_TABLE_TRANCATED = 114;
	public static final byte INFO_CALIBRATION_COMPLETE = 115;
	public static final byte INFO_CALIBRATION_TABLE_RECORDED = 116;
	public static final byte INFO_CALIBRATION_TABLE = 117;
	public static final byte INFO_CALIBRATION_TABLE_END = 118;
	public static final byte INFO_CALIBRATION_FAILED_SMALL_TABLE = 119;

	public static final byte INFO_CALIBRATION_FAILED = (byte)0x82;
	public static final byte INFO_CALIBRATION_FAILED_BAD_CURVE = (byte)0x80;
	private final MagneticCalibrationViewHandler mViewHandler;
	private final ProgressListener mProgress;
	private byte currentStatus;

	public CalibrationListener(MagneticCalibrationViewHandler handler) {
		mProgress = handler.getProgress();
		mViewHandler = handler;
	}

	public void onStart() {
		mProgress.updateProgress(0, 0);
	}

	public void onFail(byte status, byte reason) {
		// Stays -1 for unknown statuses and for a generic failure with reason 0. For example,
		// INFO_CALIBRATION_FAILED_BAD_CURVE with reason 2 gives 9, and with reason 5 it falls back
		// to 7.
		byte error=-1;
		switch (status) {
		case INFO_CALIBRATION_FAILED_SMALL_TABLE:
			error = 7;
			break;
		case INFO_CALIBRATION_FAILED_SMALL_RANGE:
			error = 1;
			break;
		case INFO_CALIBRATION_FAILED_BAD_CURVE:
			error = 7;
			if (reason==1) {
				error = 8;
			} else if (reason==2) {
				error=9;
			} else if (reason==3) {
				error=10;
			}
			break;
		case INFO_CALIBRATION_FAILED:
			// A non-zero reason is passed to the view unchanged as the error code.
			if (reason!=0) {
				error=reason;
			}
			
			break;
		default:
			break;
		}
		mViewHandler.calibrationFinished(error);

	}

	public void onFinish() {
		mViewHandler.calibrationFinished((byte) 0);
	}

	public void onUpdate(byte status) {
		this.currentStatus = status;
		Log.d(TAG, "onUpdate(): " + status);
		mProgress.updateProgress(0, status);
	}

}
