package somo.phone.accelerometer;

/**
 * A source of accelerometer samples feeding its listener.
 */
public abstract class AccelerometerProxy {

	public abstract void start();

	public abstract void close();

	public abstract AccelerometerProxyListener getAccelerometerProxyListener();
}
