package com.renmeza.seal.library;

import com.renmeza.seal.library.IntentParcelable;

/**
 * The plug-in's side of a pass prompt, called by Seal.
 */
interface IPlugin {
	void onAppUpdate(in IntentParcelable intent, String label, boolean firstTry, int tries, long deadline, boolean disableControl);
	void onPassSucceeded();
	void onPassFailed(int remainingTries, long deadline);
}
