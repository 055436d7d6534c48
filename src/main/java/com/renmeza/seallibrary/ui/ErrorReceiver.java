/*
 * Receives error broadcasts and, only when the error-messages setting is on, logs the message and
 * stack trace extras under the "[Seal]" tag and shows the message as a long toast.
 */
package com.renmeza.seallibrary.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.renmeza.seallibrary.utils.Configuration;

public class ErrorReceiver extends BroadcastReceiver {

	/**	Name of the error message string extra in the intent */
	public static final String INTENT_EXTRA_MESSAGE = "com.renmeza.seal.ui.INTENT_EXTRA_MESSAGE"; 
	/**	Name of the error stack trace string extra in the intent */
	public static final String INTENT_EXTRA_STACKTRACE = "com.renmeza.seal.ui.INTENT_EXTRA_STACKTRACE"; 
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Both conditions are tested before any extra is read; with the setting off the broadcast
		// is ignored entirely.
		if(intent != null && Configuration.getErrorMessagesEnabled(context)) {
			String message = intent.getStringExtra(INTENT_EXTRA_MESSAGE);
			String stacktrace = intent.getStringExtra(INTENT_EXTRA_STACKTRACE);
			//TODO write to file (log file)
			Log.e("[Seal]", message);
			Log.e("[Seal]", stacktrace);
			//TODO Write a nice notification + pop up where user can choose to send log to developer (or ignore),
			//instead of this stupid toast
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		}
	}
}
