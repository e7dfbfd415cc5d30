/*
 * Stand-in for the ANT Radio Service and its SDK (a host: the ANT Radio Service app and the radio).
 * Written from the app's calls.
 */
package com.dsi.ant.message;

/** Little-endian number helpers of the ANT messages. */
public final class MessageUtils {

	private MessageUtils() {
	}

	public static void placeInArray(int value, byte[] dst, int offset) {
		dst[offset] = (byte) value;
	}

	/** numBytes bytes of value, least significant first, from offset. */
	public static void placeInArray(long value, byte[] dst, int numBytes, int offset) {
		for (int i = 0; i < numBytes; i++) {
			dst[offset + i] = (byte) (value >> (8 * i));
		}
	}

	public static int numberFromByte(byte[] src, int offset) {
		return src[offset] & 0xFF;
	}

	public static boolean inRange(int value, int min, int max) {
		return value >= min && value <= max;
	}

	public static String getHexString(byte[] data) {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; data != null && i < data.length; i++) {
			sb.append(i == 0 ? "" : "][").append(String.format("%02X", data[i] & 0xFF));
		}
		return sb.append("]").toString();
	}
}
