/*
 * Decodes with Android's DEFAULT flags and turns the unchecked IllegalArgumentException for bad
 * input into the checked Base64DecoderException.
 */
package com.renmeza.seallibrary.billing;

/**
 * Base64 decoding for Security, handed on to Android's android.util.Base64.
 */
public class Base64 {

	public static byte[] decode(String source) throws Base64DecoderException {
		try {
			return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
