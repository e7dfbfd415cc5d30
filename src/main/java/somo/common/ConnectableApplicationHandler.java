/*
 * Declares the calls passed between the sensor connection, the log scheduler and the app:
 * connection and status, calibration mode, user messages, the odometer dumper and scheduler it
 * holds, and the ride signals that ApplicationUpdater raises from each data sample.
 */
package somo.common;

import java.io.FileOutputStream;
import java.io.IOException;

import somo.common.data.AccelerometerData;
import somo.common.data.ObservableDataProvider;
import somo.phone.accelerometer.AccelerometerProxyListener;

/**
 * The application's side of the sensor connection.
 */
public interface ConnectableApplicationHandler extends LogStateListener {

	boolean isConnected();

	void setConnected(boolean connected);

	void addLogMessage(String message);

	void showError(String message);

	void showInfo(String message);

	byte getStatus();

	void setStatus(byte status);

	void setCalibrationMode(int mode);

	int getCalibrationMode();

	void setOdoDumper(OdoDumper odoDumper);

	OdoDumper getOdoDumper();

	void setScheduler(ObservableDataProvider scheduler);

	ObservableDataProvider getScheduler();

	void setReconnect(boolean reconnect);

	boolean isReconnect(byte reason);

	void notifyConnectionClosed();

	ILogger getNullLogger();

	void notifyDestroyed();

	void startConnection();

	void notifyLowBattery();

	void connectionOpened();

	boolean isPaused();

	void log();

	/**
	 * ApplicationUpdater calls it for a cadence sample whose current cadence is above 0.
	 */
	void onPedalSignal();

	void onV0Signal();

	/**
	 * Receives true when the sample's speed is below ApplConfig's pause speed, false otherwise, on
	 * every motion sample.
	 */
	void onPauseSpeedSignal(boolean currentPauseStatus);

	void stopCurrentTrip();

	/**
	 * ApplicationUpdater calls it only while the speed source setting is 1.
	 */
	void updateSoundListener();

	void updateTripStats();

	TripStats getTripStats();

	void handleUpdateAccelerometer(AccelerometerData accelerometerData);

	void registerAccelerometerProxyListener(AccelerometerProxyListener listener);

	void removeAccelerometerProxyListener();

	FileOutputStream openFile(String path, String fileName) throws IOException;
}
