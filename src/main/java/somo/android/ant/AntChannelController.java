package somo.android.ant;

import java.util.Timer;
import java.util.TimerTask;

import com.dsi.ant.channel.AntChannel;

import somo.common.Protocol;

/**
 * One ANT+ channel on which the phone plays a sensor: every message period it sends the page of
 * its type, built from Protocol and from the wheel and crank counts of {@link #speedDL}.
 * Type codes: 1 heart rate, 2 speed, 3 cadence, 4 power, 5 speed and cadence.
 */
public class AntChannelController {

	/** ANT+ device types of the app's type codes, and their message periods (1/32768 s). */
	static final int[] ANT_DEVICE_TYPE = {0, 120, 123, 122, 11, 121};
	static final int[] PERIOD = {0, 8070, 8118, 8102, 8182, 8086};
	static final int ANT_PLUS_FREQUENCY = 57;

	/** The wheel and crank counts of the angle sensor, in the ANT+ units. */
	public static final WheelCrankCounts speedDL = new WheelCrankCounts();

	/** Cumulative wheel revolutions and crank revolutions with their event times (1/1024 s). */
	public static class WheelCrankCounts {
		private float wheelRevolutions;
		private int wheelTime;
		private int crankRevolutions;
		private int crankTime;

		/** A wheel sample: its duration in ms and the revolutions in it. */
		public synchronized void onUpdate(int time, float wheelRotations) {
			wheelRevolutions += wheelRotations;
			wheelTime += time * 1024 / 1000;
		}

		/** A crank sample: its duration in ms and the crank clicks in it. */
		public synchronized void onUpdate(int time, int crankClicks) {
			if (crankClicks > 0) {
				crankRevolutions += crankClicks;
				crankTime += time * 1024 / 1000;
			}
		}

		synchronized int[] snapshot() {
			return new int[] {(int) wheelRevolutions & 0xFFFF, wheelTime & 0xFFFF, crankRevolutions & 0xFFFF, crankTime & 0xFFFF};
		}
	}

	private final AntChannel channel;
	private final ChannelInfo info;
	private Timer timer;
	private int eventCount;
	private int accumulatedPower;
	private int beatCount;
	private int beatTime;
	/** The time of the channel in 1/1024 s. */
	private int clock;

	public AntChannelController(AntChannel channel, ChannelInfo info) {
		this.channel = channel;
		this.info = info;
		channel.setChannelId(info.deviceNumber, info.antDeviceType, 1);
		channel.setPeriod(PERIOD[info.deviceType]);
		channel.setRfFrequency(ANT_PLUS_FREQUENCY);
		channel.open();
		info.open = true;
		timer = new Timer("ANT " + info.deviceType, true);
		final long ms = PERIOD[info.deviceType] * 1000L / 32768;
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				send();
			}
		}, ms, ms);
	}

	public ChannelInfo getInfo() {
		return info;
	}

	/** Sends the current page. */
	synchronized void send() {
		if (info.open) {
			channel.setBroadcastData(page());
		}
	}

	/** The ANT+ data page of the channel's type, 8 bytes, little-endian values. */
	byte[] page() {
		byte[] p = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0, 0, 0, 0};
		int[] c = speedDL.snapshot();
		switch (info.deviceType) {
		case 1:
			int hr = Protocol.getHeartRate();
			clock += PERIOD[1] * 1024 / 32768;
			if (hr > 0) {
				final int interval = 60 * 1024 / hr;
				while (clock - beatTime >= interval) {
					beatTime += interval;
					beatCount++;
				}
			}
			put(p, 4, beatTime);
			p[6] = (byte) beatCount;
			p[7] = (byte) hr;
			break;
		case 2:
			put(p, 4, c[1]);
			put(p, 6, c[0]);
			break;
		case 3:
			put(p, 4, c[3]);
			put(p, 6, c[2]);
			break;
		case 4:
			int power = Math.round(Protocol.PowerStats.getCurrentPower());
			eventCount++;
			accumulatedPower += power;
			p[0] = 0x10;
			p[1] = (byte) eventCount;
			p[2] = (byte) 0xFF;
			p[3] = (byte) Protocol.CadenceStats.getCurrentCadence();
			put(p, 4, accumulatedPower);
			put(p, 6, power);
			break;
		case 5:
			put(p, 0, c[3]);
			put(p, 2, c[2]);
			put(p, 4, c[1]);
			put(p, 6, c[0]);
			break;
		default:
			break;
		}
		return p;
	}

	private static void put(byte[] p, int offset, int value) {
		p[offset] = (byte) value;
		p[offset + 1] = (byte) (value >> 8);
	}

	/** Stops sending and gives the channel back to the radio. */
	public synchronized void close() {
		info.open = false;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		channel.release();
	}

	@Override
	public String toString() {
		return info.toString();
	}
}
