/*
 * Checks that mixed Latin and Chinese text survives a round trip through codes.
 */
package com.gx.security;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AsciiUtilTest {

	@Test
	public void codesGiveBackTheString() {
		assertEquals("hello, 张小明，您好！", AsciiUtil.fromCodes(AsciiUtil.toCodes("hello, 张小明，您好！")));
	}

}
