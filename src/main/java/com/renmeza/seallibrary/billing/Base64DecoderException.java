/*
 * A checked exception carrying only a message, thrown by Base64.decode on malformed input.
 */
package com.renmeza.seallibrary.billing;

/**
 * Thrown when Base64 input can't be decoded.
 */
public class Base64DecoderException extends Exception {

	private static final long serialVersionUID = 1L;

	public Base64DecoderException(String message) {
		super(message);
	}
}
