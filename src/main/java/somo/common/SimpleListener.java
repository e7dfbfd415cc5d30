package somo.common;

/**
 * A callback told when a command has finished.
 */
public interface SimpleListener {

	void onCommand(int command);
}
