package com.renmeza.seal.library;

import com.renmeza.seal.library.PluginParcelable;

/**
 * Seal's side of a pass prompt: a plug-in identifies itself with the identifier it was started with.
 */
interface IService {
	void setLibraryCallback(in PluginParcelable library);
	void passAborted(int identifier);
	void checkPass(int identifier, String passHash);
	long getDeadline(int identifier);
	int getRemainingTries(int identifier);
	boolean isPasswordNumeric(int identifier);
	String getHint(int identifier);
	boolean isSealApp(int identifier);
	boolean checkSecretAnswer(int identifier, String answer);
}
