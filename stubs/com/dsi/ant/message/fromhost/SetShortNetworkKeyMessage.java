/*
 * Stand-in for the ANT Radio Service and its SDK (a host: the ANT Radio Service app and the radio).
 * Written from the app's calls.
 */
package com.dsi.ant.message.fromhost;

/** An 8-byte network key. */
public final class SetShortNetworkKeyMessage extends SetNetworkKeyMessage {

	public SetShortNetworkKeyMessage(byte[] networkKey) {
		super(networkKey);
	}

	@Override
	protected int getNetworkKeyLengthBytes() {
		return 8;
	}

	@Override
	public MessageFromHostType getMessageType() {
		return MessageFromHostType.SET_NETWORK_KEY;
	}
}
