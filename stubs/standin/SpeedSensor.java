/*
 * Stand-in for the Bluetooth speed sensor (a device that can't be had): it speaks the sensor's
 * side of the serial protocol the app sends and parses. Commands arrive as a length byte and
 * their bytes; answers go out as a type byte, a length byte and the payload. Its wheel turns at
 * the speed set on it, and it reports the angle turned in packets at the rate the app asks for.
 */
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SpeedSensor implements Runnable {

	/** Angle steps of one wheel revolution (the sensor's table length). */
	public static final int STEPS = 120;

	private final DataInputStream commands;
	private final OutputStream answers;
	private volatile float revolutionsPerSecond;
	private volatile int cadence;
	private volatile int rate;
	private volatile int wheelFactor;
	private byte sensitivity = 4;
	private int index;
	private float rolledOut = -1;

	public SpeedSensor(InputStream commands, OutputStream answers) {
		this.commands = new DataInputStream(commands);
		this.answers = answers;
		Thread reader = new Thread(this, "SpeedSensor");
		reader.setDaemon(true);
		reader.start();
	}

	/** The wheel's turning and the crank's cadence (rpm). */
	public void ride(float revolutionsPerSecond, int cadence) {
		this.revolutionsPerSecond = revolutionsPerSecond;
		this.cadence = cadence;
	}

	/** The wheel factor the app sent last. */
	public int getWheelFactor() {
		return wheelFactor;
	}

	@Override
	public void run() {
		try {
			while (true) {
				byte[] c = new byte[commands.readUnsignedByte()];
				commands.readFully(c);
				command(c);
			}
		} catch (IOException e) {
			rate = 0;
		}
	}

	private void command(byte[] c) throws IOException {
		switch (c[0]) {
		case 'i':
			send('i', "VC-S 1.4".getBytes("US-ASCII"));
			break;
		case 'v':
			send('v', new byte[] {0x0E, 0x74});
			break;
		case 'r':
			boolean idle = rate == 0;
			rate = ((c[1] & 0xFF) << 8) | (c[2] & 0xFF);
			if (idle && rate > 0) {
				stream();
			}
			break;
		case 'w':
			wheelFactor = ((c[1] & 0xFF) << 8) | (c[2] & 0xFF);
			break;
		case 'b':
			if (rolledOut < 0) {
				rolledOut = 0;
			} else {
				int angle = Math.round(rolledOut);
				rolledOut = -1;
				send('b', new byte[] {(byte) (angle >> 8), (byte) angle});
			}
			break;
		case 'm':
			// started, the table recorded in the turns, complete
			send('c', new byte[] {96, 0});
			sendTable();
			send('c', new byte[] {116, 0});
			send('c', new byte[] {115, 0});
			break;
		case 't':
			sendTable();
			break;
		case 'o':
			send('o', new byte[] {sensitivity});
			break;
		case 'u':
			// "u" digit ">"
			sensitivity = (byte) (c[1] - '0');
			break;
		default:
			break;
		}
	}

	private void sendTable() throws IOException {
		// a circle of the earth's field, in packets of 40 entries
		for (int first = 0; first < STEPS; first += 40) {
			byte[] table = new byte[40 * 6];
			for (int i = 0; i < 40; i++) {
				double a = 2 * Math.PI * (first + i) / STEPS;
				put(table, i * 6, (int) (1000 * Math.cos(a)));
				put(table, i * 6 + 2, (int) (1000 * Math.sin(a)));
			}
			send('t', table);
		}
	}

	/** Sends an angle packet each period while the app asks for them. */
	private void stream() {
		Thread t = new Thread("SpeedSensor data") {
			@Override
			public void run() {
				float crank = 0;
				try {
					int period;
					while ((period = rate) > 0) {
						Thread.sleep(period);
						float angle = revolutionsPerSecond * STEPS * period / 1000f;
						if (rolledOut >= 0) {
							rolledOut += angle;
						}
						crank += cadence * period / 60000f;
						int clicks = (int) crank;
						crank -= clicks;
						byte[] p = new byte[16];
						little(p, 0, Math.round(angle));
						little(p, 2, period);
						little(p, 4, index++);
						p[7] = (byte) clicks;
						little(p, 8, cadence == 0 ? 0 : 60000 / cadence);
						little(p, 14, 1000);
						send('A', p);
					}
				} catch (Exception e) {
					rate = 0;
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/** The other answers' values go high byte first. */
	private static void put(byte[] b, int offset, int value) {
		b[offset] = (byte) (value >> 8);
		b[offset + 1] = (byte) value;
	}

	/** The angle packets' values go low byte first. */
	private static void little(byte[] b, int offset, int value) {
		b[offset] = (byte) value;
		b[offset + 1] = (byte) (value >> 8);
	}

	private synchronized void send(int type, byte[] payload) throws IOException {
		answers.write(type);
		answers.write(payload.length);
		answers.write(payload);
		answers.flush();
	}
}
