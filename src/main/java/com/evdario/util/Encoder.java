/*
 * Holds no state, so one instance can serve every caller. Any failure gives "" instead of an
 * exception.
 */
package com.evdario.util;

import java.security.MessageDigest;

/**
 * MD5 of a text's UTF-8 bytes as 32 lower-case hex digits, used for hashed file names and ids.
 */
public class Encoder {

	public String encode(String text) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				// The shift and mask give two digits per byte, high nibble first; byte -1 gives
				// "ff".
				sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
