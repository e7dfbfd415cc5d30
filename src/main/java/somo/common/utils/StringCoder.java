package somo.common.utils;

/**
 * The <code>StringCoder</code> class is simple utility obfuscating strings by shifting their characters. To be used
 *  <ul>
 *  <li>obfuscate device id in order to make difficult generating the license keys</li>
 *  </ul>
 */

public class StringCoder {

	private static final short CODESHIFT = '1';

	public static String encodeDeviceId(String deviceId, boolean forward) {

		if (deviceId == null) {
			System.out.println("StringCoder: device id is null");
			throw new NullPointerException("StringCoder: device id is null");
		}

		char[] buff = new char[deviceId.length()];

		short csh = forward ? CODESHIFT : (short) -CODESHIFT;

		deviceId.getChars(0, deviceId.length(), buff, 0);
		for (int i = 0; i < buff.length; i++) {
			buff[i] = (char) (buff[i] + csh);
		}
		return new String(buff);
	}
}
