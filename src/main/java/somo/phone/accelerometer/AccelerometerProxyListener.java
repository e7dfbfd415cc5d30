package somo.phone.accelerometer;

/**
 * Receives accelerometer samples: axes (m/s² from the phone, raw units from the sensor) and the
 * time in ms.
 */
public interface AccelerometerProxyListener {

	void dataReceived(float x, float y, float z, long timestamp);
}
