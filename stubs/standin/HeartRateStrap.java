/*
 * Stand-in for a Zephyr HxM heart-rate strap (a device that can't be had): it sends the strap's
 * general data frames over the serial link, STX, message id 0x26, length 55, the payload with the
 * heart rate at byte 9, a CRC-8 of the payload and ETX.
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;

public class HeartRateStrap {

	private final OutputStream out;
	private int beats;

	public HeartRateStrap(OutputStream out) {
		this.out = out;
	}

	/** Sends the frame of one second at the given heart rate. */
	public synchronized void send(int heartRate) throws IOException {
		byte[] payload = new byte[55];
		payload[8] = 90; // battery charge, %
		payload[9] = (byte) heartRate;
		beats += heartRate / 60;
		payload[10] = (byte) beats;
		int crc = 0;
		for (byte b : payload) {
			crc ^= b & 0xFF;
			for (int i = 0; i < 8; i++) {
				crc = (crc & 1) != 0 ? (crc >> 1) ^ 0x8C : crc >> 1;
			}
		}
		out.write(new byte[] {0x02, 0x26, 55});
		out.write(payload);
		out.write(new byte[] {(byte) crc, 0x03});
		out.flush();
	}
}
