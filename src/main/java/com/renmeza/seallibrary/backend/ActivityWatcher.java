/*
 * Binder stub that receives activity-manager callbacks. It forwards only activityStarting to
 * ActivityStarting, which decides whether a start is allowed. The resume, crash and not-responding
 * callbacks return fixed values without doing anything.
 */
package com.renmeza.seallibrary.backend;

import android.app.IActivityWatcher;
import android.content.Intent;
import android.os.RemoteException;

public class ActivityWatcher extends IActivityWatcher.Stub {
	
	private SealService sealService = null;
	
	public ActivityWatcher(SealService service) {
		sealService = service;
	}
		
	@Override
	public boolean activityResuming(String pkg) throws RemoteException {
		// empty
		return true;
	}

	@Override
	public boolean activityStarting(Intent intent, String packageName) throws RemoteException {
		// A true result lets the activity start, and false blocks it.
		return ActivityStarting.activityStart(sealService, intent);
	}

	@Override
	public boolean appCrashed(String processName, int pid, String shortMsg, String longMsg, byte[] crashData) throws RemoteException {
		// empty
		return true;
	}

	@Override
	public int appNotResponding(String processName, int pid, String processStats) throws RemoteException {
		// empty
		return 0;
	}
}
