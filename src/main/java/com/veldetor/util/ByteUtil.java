package com.veldetor.util;

/**
 * Byte helpers for the sensors' packets.
 */
public class ByteUtil {

	/** The little-endian 16-bit value at offset: low byte first. */
	public static short toShort(byte[] buffer, int offset) {
		return toShort(buffer[offset + 1], buffer[offset]);
	}

	public static short toShort(byte high, byte low) {
		return (short) ((high << 8) | (low & 0xFF));
	}

	public static String getHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}
}
