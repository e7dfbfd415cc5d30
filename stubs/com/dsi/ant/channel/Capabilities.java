/*
 * Stand-in for the ANT Radio Service and its SDK (a host: the ANT Radio Service app and the radio).
 * Written from the app's calls.
 */
package com.dsi.ant.channel;

/** What the radio can do. */
public class Capabilities {

	private final int maxOutputPowerLevelSetting;

	public Capabilities(int maxOutputPowerLevelSetting) {
		this.maxOutputPowerLevelSetting = maxOutputPowerLevelSetting;
	}

	public int getMaxOutputPowerLevelSetting() {
		return maxOutputPowerLevelSetting;
	}
}
