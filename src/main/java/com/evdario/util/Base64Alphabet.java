/*
 * Standard Base64 digits in value order, from index 0 'A' to 63 '/', with '=' as padding.
 */
package com.evdario.util;

public class Base64Alphabet {
	public static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	public static final char PAD = '=';
}
