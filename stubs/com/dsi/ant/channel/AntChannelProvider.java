/*
 * Stand-in for the ANT Radio Service and its SDK (a host: the ANT Radio Service app and the radio).
 * Written from the app's calls.
 */
package com.dsi.ant.channel;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

/**
 * The radio's channels: a number of them are free ({@link #setChannelsFree}); an acquired
 * channel is taken until it is released.
 */
public class AntChannelProvider {

	public static final AntChannelProvider RADIO = new AntChannelProvider();
	public static final int NETWORK_ANT_PLUS = 1;

	private int free = 8;
	private final List<AntChannel> acquired = new ArrayList<AntChannel>();

	/** How many channels the radio has free. */
	public synchronized void setChannelsFree(int count) {
		free = count;
	}

	public synchronized int getNumChannelsAvailable() {
		return free;
	}

	public synchronized AntChannel acquireChannel(Context context, int network) throws ChannelNotAvailableException {
		if (free <= 0) {
			throw new ChannelNotAvailableException("no free channel");
		}
		free--;
		AntChannel c = new AntChannel(this, acquired.size());
		acquired.add(c);
		return c;
	}

	synchronized void release(AntChannel channel) {
		if (acquired.remove(channel)) {
			free++;
		}
	}

	/** The channels acquired and not released. */
	public synchronized List<AntChannel> getAcquiredChannels() {
		return new ArrayList<AntChannel>(acquired);
	}
}
