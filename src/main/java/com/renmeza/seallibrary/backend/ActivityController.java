/*
 * Lets Seal veto activity starts: once registered with the activity manager, it passes each
 * starting intent, with the shared SealService, to ActivityStarting and returns its decision.
 */
package com.renmeza.seallibrary.backend;

import android.app.IActivityController;
import android.content.Intent;
import android.os.RemoteException;

/**
 * The root control method's activity watcher for all Android versions but 1.5 (see {@link ActivityWatcher}):
 * the activity manager asks it before each activity start.
 */
public class ActivityController extends IActivityController.Stub {

	/**
	 * Handed to ActivityStarting on every start; set once by the constructor.
	 */
	private SealService sealService = null;

	public ActivityController(SealService service) {
		sealService = service;
	}

	@Override
	public boolean activityStarting(Intent intent, String pkg) throws RemoteException {
		// Returning false vetoes the activity start.
		return ActivityStarting.activityStart(sealService, intent);
	}

	/**
	 * Only activityStarting decides anything; this callback and the ones below ignore their
	 * arguments and return fixed answers whatever the process.
	 */
	@Override
	public boolean activityResuming(String pkg) throws RemoteException {
		return true;
	}

	@Override
	public boolean appCrashed(String processName, int pid, String shortMsg, String longMsg, long timeMillis, String stackTrace) throws RemoteException {
		return true;
	}

	@Override
	public int appEarlyNotResponding(String processName, int pid, String annotation) throws RemoteException {
		return 0;
	}

	@Override
	public int appNotResponding(String processName, int pid, String processStats) throws RemoteException {
		return 0;
	}

	@Override
	public int systemNotResponding(String msg) throws RemoteException {
		return -1;
	}
}
