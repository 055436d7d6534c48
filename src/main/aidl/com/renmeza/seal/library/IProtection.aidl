package com.renmeza.seal.library;

/**
 * The callback of a Protection request.
 */
interface IProtection {
	void onPassCorrect();
	void onPassAborted();
}
