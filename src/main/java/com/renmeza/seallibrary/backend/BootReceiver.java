/*
 * Reacts only to the boot-completed broadcast and restarts SealService, passing the current
 * wall-clock time as an extra; other actions are ignored.
 */
package com.renmeza.seallibrary.backend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts SealService after a restart, with the wall-clock time of this boot, so that protection
 * resumes and the lockout deadlines are corrected.
 */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			Intent serviceIntent = new Intent(context, SealService.class);
			// Taken when the broadcast arrives, not when the service starts.
			serviceIntent.putExtra(SealService.EXTRA_BOOT_TIME, System.currentTimeMillis());
			context.startService(serviceIntent);
		}
	}
}
