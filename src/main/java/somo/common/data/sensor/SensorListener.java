package somo.common.data.sensor;

import java.io.IOException;

import somo.common.ApplConfig;
import somo.common.ConnectableApplicationHandler;
import somo.common.data.DataProvider;
import somo.common.data.DataProviderManager;
import somo.common.view.CalibrationViewHandler;
import somo.common.view.MagneticCalibrationViewHandler;
import somo.phone.btcom.connection.IConnectionListener;
import somo.phone.btcom.connection.IServerConnectionHandlerListener;

/**
 * The app's side of the speed sensor: a data provider, the listener of its connection, and the
 * one-letter commands the sensor understands ('r' data on or off, 'i' version, 'v' voltage,
 * 'b' wheel calibration, 'm' magnetic calibration, 't' magnetic table, 'w' wheel factor,
 * 'c' cancel).
 */
public class SensorListener extends DataProvider implements IConnectionListener {

	public static final int PROVIDER_ID = 3;
	/** Without data for this long while driving, the sensor counts as timed out. */
	public static final long TIMEOUT = 3000L;

	public static String testStatus;

	private final ConnectableApplicationHandler handler;
	private IServerConnectionHandlerListener connection;
	private volatile boolean connected;
	private volatile byte status = 13;
	private volatile long lastData;
	private CalibrationViewHandler calibrationViewHandler;
	private MagneticCalibrationViewHandler magneticHandler;

	public SensorListener(ConnectableApplicationHandler handler, DataProviderManager manager) {
		super(manager, PROVIDER_ID);
		this.handler = handler;
	}

	public void setConnection(IServerConnectionHandlerListener connection) {
		this.connection = connection;
	}

	public IServerConnectionHandlerListener getConnection() {
		return connection;
	}

	public boolean isConnected() {
		return connected;
	}

	/** Called by the connection for every data packet. */
	public void dataReceived() {
		lastData = System.currentTimeMillis();
	}

	public boolean isTimedOut() {
		return status == 10 && System.currentTimeMillis() - lastData > TIMEOUT;
	}

	public byte getStatus() {
		return status;
	}

	public void setStatus(byte status) {
		this.status = status;
		handler.setStatus(status);
	}

	/** Asks the sensor for its data at the update rate. */
	public void startDriving() {
		lastData = System.currentTimeMillis();
		int rate = ApplConfig.getUpdateDelay();
		sendMessage(new byte[] {'r', (byte) (rate >> 8), (byte) rate});
	}

	public Integer sendMessage(String message) {
		return connection == null ? null : connection.sendMessage(message);
	}

	public Integer sendMessage(byte[] message) {
		return connection == null ? null : connection.sendMessage(message);
	}

	public void sendVersionRequest() {
		sendMessage("i");
	}

	public void sendVoltageRequest() {
		sendMessage("v");
	}

	/** Sends the wheel factor to the sensor. */
	public void updateCalibration() {
		int factor = ApplConfig.getWheelFactor();
		sendMessage(new byte[] {'w', (byte) (factor >> 8), (byte) factor});
	}

	/** Starts the roll-out; a second 'b' (stopCalibration) ends it and the result goes to the handler. */
	public void startCalibration(CalibrationViewHandler handler) {
		calibrationViewHandler = handler;
		sendMessage("b");
	}

	public void stopCalibration() {
		sendMessage("b");
	}

	public void removeCalibrationViewHandler() {
		calibrationViewHandler = null;
	}

	public CalibrationViewHandler createCalibrationViewHandler() {
		return calibrationViewHandler;
	}

	public void registerMagneticCalibrationViewHandler(MagneticCalibrationViewHandler handler) {
		magneticHandler = handler;
	}

	public void removeMagneticCalibrationViewHandler() {
		magneticHandler = null;
	}

	public MagneticCalibrationViewHandler createMagneticCalibrationHandler() {
		return magneticHandler;
	}

	public void startMagneticCalibration() {
		sendMessage("m");
	}

	public void cancelMagneticCalibration() {
		sendMessage("c");
	}

	public void requestMagneticTable() {
		sendMessage("t");
	}

	@Override
	public void start() {
	}

	/** Closes the connection. */
	@Override
	public void stop() {
		if (connection != null) {
			try {
				connection.close();
			} catch (IOException e) {
				handler.showError("close: " + e.getMessage());
			}
		}
	}

	@Override
	public void connectionOpened() {
		connected = true;
		handler.setConnected(true);
		handler.connectionOpened();
	}

	@Override
	public void connectionClosed(byte reason) {
		connected = false;
		status = 13;
		handler.setConnected(false);
		if (handler.isReconnect(reason)) {
			handler.notifyConnectionClosed();
			handler.startConnection();
		}
	}
}
