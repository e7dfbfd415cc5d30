package com.vc.ble;

import com.veldetor.util.ProgressListener;

import somo.common.Protocol;
import somo.common.view.MagneticCalibrationViewHandler;

/**
 * Collects the magnetic table the sensor sends into Protocol, reports the share received as
 * progress, and tells the screen when the table is complete.
 */
public class TableListener {

	private final MagneticCalibrationViewHandler mViewHandler;

	public TableListener(MagneticCalibrationViewHandler handler) {
		mViewHandler = handler;
	}

	void onStart() {
		ProgressListener p = mViewHandler == null ? null : mViewHandler.getProgress();
		if (p != null) {
			p.updateProgress(0, 0);
		}
	}

	void onEntry(int index, short x, short y, short z) {
		Protocol.getTableX().add(x);
		Protocol.getTableY().add(y);
		Protocol.getTableZ().add(z);
		ProgressListener p = mViewHandler == null ? null : mViewHandler.getProgress();
		int length = Protocol.getTableLength();
		if (p != null && length > 0) {
			p.updateProgress(Math.min(100, (index + 1) * 100 / length), 0);
		}
	}

	void onFinish() {
		Protocol.setTableStatus(Protocol.getTableX().size() == Protocol.getTableLength() ? 0 : 13);
		if (mViewHandler != null) {
			mViewHandler.magneticTableReceived();
		}
	}
}
