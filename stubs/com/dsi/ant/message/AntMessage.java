/*
 * Stand-in for the ANT Radio Service and its SDK (a host: the ANT Radio Service app and the radio).
 * Written from the app's calls.
 */
package com.dsi.ant.message;

/** An ANT message: its id and content bytes. */
public abstract class AntMessage {

	public abstract int getMessageId();

	public abstract byte[] getMessageContent();

	@Override
	public String toString() {
		return "ANT 0x" + Integer.toHexString(getMessageId()) + " " + MessageUtils.getHexString(getMessageContent());
	}
}
