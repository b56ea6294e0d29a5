/*
 * Thin adapter over android.util.Base64. decode always uses DEFAULT flags, while encoding picks
 * wrapped or single-line output per call; RSACrypto always asks for one line.
 */
package com.valralio.crypto;

/**
 * Base64 as the crypto classes call it, handed on to android.util.Base64.
 */
public class Base64 {

	private Base64() {}

	public static byte[] decode(byte[] input) {
		return android.util.Base64.decode(input, android.util.Base64.DEFAULT);
	}

	/**
	 * lineWrap breaks the text into lines of 76 characters; false gives one line.
	 */
	public static String encodeToString(byte[] input, boolean lineWrap) {
		return android.util.Base64.encodeToString(input,
			lineWrap ? android.util.Base64.DEFAULT : android.util.Base64.NO_WRAP);
	}
}
