/*
 * Checks a pass request broadcast by a plugin and hands it on to SealService. onReceive reads the
 * target component's package and class, an optional protection parcelable and an on-stop flag. If
 * both names are non-empty and either the parcelable is present or the flag is set, it starts the
 * service with ACTION_PASS_REQUEST and copies over all the original extras. Otherwise it only logs
 * a warning.
 */
package com.renmeza.seallibrary.backend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;

/**
 * Checks the pass request sent by a plugin and forwards it to the {@link SealService}.
 */
public class RequestReceiver extends BroadcastReceiver {
	
	/**
	 * These extra keys are shared with SealService, which reads the same names from the forwarded
	 * extras.
	 */
	static final String EXTRA_PROTECTION_COMPONENT_PACKAGE = "com.renmeza.seal.library.EXTRA_PROTECTION_COMPONENT_PACKAGE";
	static final String EXTRA_PROTECTION_COMPONENT_CLASS = "com.renmeza.seal.library.EXTRA_PROTECTION_COMPONENT_CLASS";
	static final String EXTRA_PROTECTION_PARCELABLE = "com.renmeza.seal.library.EXTRA_PROTECTION_PARCELABLE";
	static final String EXTRA_PROTECTION_ON_STOP = "com.renmeza.seal.library.EXTRA_PROTECTION_ON_STOP";
	

	/**
     * Parses the request to find out which activity should be passed. 
     * 
     * @param context The Context in which the receiver is running.
     * @param intent The Intent being received.
     */
	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (intent != null) {
			String componentPackage = intent.getStringExtra(EXTRA_PROTECTION_COMPONENT_PACKAGE);
			String componentClass = intent.getStringExtra(EXTRA_PROTECTION_COMPONENT_CLASS);
			
			Parcelable parcelable = intent.getParcelableExtra(EXTRA_PROTECTION_PARCELABLE);
			boolean onstop = intent.getBooleanExtra(EXTRA_PROTECTION_ON_STOP, false);
			
			// A request that has only the on-stop flag is accepted without a parcelable; for
			// example, package and class set, no parcelable and flag false is rejected.
			if (componentPackage != null && !componentPackage.equals("") &&
					componentClass != null && !componentClass.equals("") && (parcelable != null || onstop)) {
				
				// Start Service to validate request
				Intent requestIntent = new Intent(context, SealService.class);
		        requestIntent.setAction(SealService.ACTION_PASS_REQUEST);
		        requestIntent.putExtras(intent.getExtras());
		        context.startService(requestIntent);
			} else {
				Log.w("[Seal]", "Received pass request, but request is invalid.");
			}
		}
	}
}
