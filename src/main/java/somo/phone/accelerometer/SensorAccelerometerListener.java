package somo.phone.accelerometer;

import somo.common.ConnectableApplicationHandler;

/**
 * The speed sensor's accelerometer as a source: its samples reach the handler, which hands them
 * to the reader.
 */
public class SensorAccelerometerListener extends AccelerometerProxy {

	private final ConnectableApplicationHandler handler;
	private final AccelerometerReader reader;

	public SensorAccelerometerListener(ConnectableApplicationHandler handler, AccelerometerReader reader) {
		this.handler = handler;
		this.reader = reader;
	}

	@Override
	public void start() {
		handler.registerAccelerometerProxyListener(reader);
	}

	@Override
	public void close() {
		handler.removeAccelerometerProxyListener();
	}

	@Override
	public AccelerometerProxyListener getAccelerometerProxyListener() {
		return reader;
	}
}
