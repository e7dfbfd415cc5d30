/*
 * Checks that shifting a digit string forward and then back with StringCoder gives back the
 * original, printing each step along the way.
 */
package somo.common.utils;

import org.junit.Assert;
import org.junit.Test;

public class StringCoderTest {

	@Test
	public void testEncodeDeviceId() {
		String init = "1234567890123";

		System.out.println("init: " + init);
		String enc = StringCoder.encodeDeviceId(init, true);
		System.out.println("encoded: " + enc);
		String dec = StringCoder.encodeDeviceId(enc, false);
		System.out.println("decoded: " + dec);

		Assert.assertEquals(init, dec);
	}
}
