/*
 * Stand-in for the ANT Radio Service and its SDK (a host: the ANT Radio Service app and the radio).
 * Written from the app's calls.
 */
package com.dsi.ant.message.fromhost;

/** The host-to-radio messages used here, with their ANT message ids. */
public enum MessageFromHostType {
	SET_NETWORK_KEY(0x46), SET_128BIT_NETWORK_KEY(0x76), TRANSMIT_POWER(0x47);

	private final int messageId;

	MessageFromHostType(int messageId) {
		this.messageId = messageId;
	}

	public int getMessageId() {
		return messageId;
	}
}
