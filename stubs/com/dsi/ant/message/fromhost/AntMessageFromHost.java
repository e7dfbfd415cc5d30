/*
 * Stand-in for the ANT Radio Service and its SDK (a host: the ANT Radio Service app and the radio).
 * Written from the app's calls.
 */
package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.AntMessage;

/** A message from the host to the radio; its content may depend on the channel and network. */
public abstract class AntMessageFromHost extends AntMessage {

	public abstract byte[] getMessageContent(int channelNumber, int networkNumber);

	public abstract MessageFromHostType getMessageType();

	@Override
	public int getMessageId() {
		return getMessageType().getMessageId();
	}

	@Override
	public byte[] getMessageContent() {
		return getMessageContent(0, 0);
	}

	protected String toStringHeader() {
		return getMessageType().toString();
	}
}
