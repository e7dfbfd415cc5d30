package somo.common.view;

import com.veldetor.util.ProgressListener;

/**
 * The screen of the magnetic calibration.
 */
public interface MagneticCalibrationViewHandler {

	/** 0 OK, 1 weak, 2 and 3 no rotation, 4 no return, 5 fast speed-down, 6 table size, 7 bad table, 8 unclosed, 9 overlap, 10 oversaturated, -1 unknown. */
	void calibrationFinished(byte status);

	ProgressListener getProgress();

	boolean isCancelled();

	void magneticTableReceived();
}
