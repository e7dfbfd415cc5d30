/*
 * Stand-in for the ANT Radio Service and its SDK (a host: the ANT Radio Service app and the radio).
 * Written from the app's calls.
 */
package com.dsi.ant.channel;

/** No channel of the radio is free. */
public class ChannelNotAvailableException extends Exception {

	private static final long serialVersionUID = 1L;

	public ChannelNotAvailableException(String message) {
		super(message);
	}
}
