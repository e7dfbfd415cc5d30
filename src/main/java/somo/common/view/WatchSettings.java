package somo.common.view;

/**
 * Settings of the watch face: the values shown, as bits (0x1 speed, 0x2 average speed, 0x4 max
 * speed, 0x8 distance, 0x10 cadence, 0x20 average, 0x40 max, 0x80 heart rate, 0x100 average,
 * 0x200 max, 0x400 power, 0x800 average, 0x1000 max), scrolling, time-out and colours.
 */
public class WatchSettings {

	private static int statsShown = 1177;
	private static boolean autoScroll = true;
	private static int scrollDelay = 1000;
	private static boolean screenTimeoutEnabled = true;
	private static int screenTimeoutDelay = 15000;
	private static int textColour = 0xFFFC4C02;
	private static int backgroundColour = 0xFF00003E;
	private static int headerColour = 0xFFAAAAAA;

	public static int getStatsShown() { return statsShown; }

	/** Sets or clears the bits of the mask. */
	public static synchronized void editStatsShown(int mask, boolean shown) {
		statsShown = shown ? statsShown | mask : statsShown & ~mask;
	}

	public static boolean getAutoScroll() { return autoScroll; }
	public static void setAutoScroll(boolean on) { autoScroll = on; }
	public static int getScrollDelay() { return scrollDelay; }
	public static void setScrollDelay(int ms) { scrollDelay = ms; }
	public static boolean getScreenTimeoutEnabled() { return screenTimeoutEnabled; }
	public static void setScreenTimeoutEnabled(boolean on) { screenTimeoutEnabled = on; }
	public static int getScreenTimeoutDelay() { return screenTimeoutDelay; }
	public static void setScreenTimeoutDelay(int ms) { screenTimeoutDelay = ms; }
	public static int getTextColour() { return textColour; }
	public static void setTextColour(int argb) { textColour = argb; }
	public static int getBackgroundColour() { return backgroundColour; }
	public static void setBackgroundColour(int argb) { backgroundColour = argb; }
	public static int getHeaderColour() { return headerColour; }
	public static void setHeaderColour(int argb) { headerColour = argb; }
}
