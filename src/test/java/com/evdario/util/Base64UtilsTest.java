/*
 * Checks that Base64Utils.decodeString decodes padded input, ignores a trailing CRLF, and throws a
 * RuntimeException when padding appears mid-stream.
 */
package com.evdario.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class Base64UtilsTest {
	@Test
	public void decodesBookFieldsAndRejectsBrokenStreams() {
		assertEquals("hello", Base64Utils.decodeString("aGVsbG8="));
		assertEquals("hel", Base64Utils.decodeString("aGVs\r\n"));
		try {
			Base64Utils.decodeString("aGV=bG8=");
			fail("padding inside the stream must be refused");
		} catch (RuntimeException expected) {
		}
	}
}
