/*
 * Stand-in for the ANT Radio Service and its SDK (a host: the ANT Radio Service app and the radio).
 * Written from the app's calls.
 */
package com.dsi.ant.message.fromhost;

/** A 16-byte network key. */
public final class SetLongNetworkKeyMessage extends SetNetworkKeyMessage {

	public SetLongNetworkKeyMessage(byte[] networkKey) {
		super(networkKey);
	}

	@Override
	protected int getNetworkKeyLengthBytes() {
		return 16;
	}

	@Override
	public MessageFromHostType getMessageType() {
		return MessageFromHostType.SET_128BIT_NETWORK_KEY;
	}
}
