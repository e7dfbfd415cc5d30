package somo.common.view;

/**
 * The screen of the wheel calibration.
 */
public interface CalibrationViewHandler {

	/** The wheel factor found. */
	void setCurrentValue(int factor);

	void notifyIncorrectResult(Exception ex);
}
