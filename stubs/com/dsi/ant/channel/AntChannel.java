/*
 * Stand-in for the ANT Radio Service and its SDK (a host: the ANT Radio Service app and the radio).
 * Written from the app's calls.
 */
package com.dsi.ant.channel;

import java.util.ArrayList;
import java.util.List;

/** A channel of the radio: its id and period, open or closed, and the data it sent. */
public class AntChannel {

	private final AntChannelProvider provider;
	private final int number;
	private int deviceNumber, deviceType, transmissionType, period, frequency;
	private boolean open;
	private final List<byte[]> sent = new ArrayList<byte[]>();

	AntChannel(AntChannelProvider provider, int number) {
		this.provider = provider;
		this.number = number;
	}

	public Capabilities getCapabilities() {
		return new Capabilities(4);
	}

	public void setChannelId(int deviceNumber, int deviceType, int transmissionType) {
		this.deviceNumber = deviceNumber;
		this.deviceType = deviceType;
		this.transmissionType = transmissionType;
	}

	public void setPeriod(int period) {
		this.period = period;
	}

	public void setRfFrequency(int frequency) {
		this.frequency = frequency;
	}

	public synchronized void open() {
		open = true;
	}

	/** The payload sent at the next period; kept by the stand-in radio. */
	public synchronized void setBroadcastData(byte[] data) {
		if (!open) {
			throw new IllegalStateException("channel closed");
		}
		sent.add(data.clone());
	}

	public synchronized void close() {
		open = false;
	}

	public void release() {
		close();
		provider.release(this);
	}

	public synchronized boolean isOpen() {
		return open;
	}

	public synchronized List<byte[]> getSentData() {
		return new ArrayList<byte[]>(sent);
	}

	public int getNumber() { return number; }
	public int getDeviceNumber() { return deviceNumber; }
	public int getDeviceType() { return deviceType; }
	public int getTransmissionType() { return transmissionType; }
	public int getPeriod() { return period; }
	public int getRfFrequency() { return frequency; }
}
