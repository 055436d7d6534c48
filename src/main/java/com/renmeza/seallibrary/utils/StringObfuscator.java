package com.renmeza.seallibrary.utils;

/**
 * Counterpart of the hidden strings in AppControlManager and RecoveryScreen. Their encoding is
 * not part of this source: unObfuscate hands its argument back undecoded, so what those strings
 * name is not found, and the callers handle that as they do for any missing class or method.
 */
public final class StringObfuscator {

	public String unObfuscate(final String obfuscated) {
		return obfuscated;
	}
}
