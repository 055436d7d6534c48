/*
 * Connects the full-screen pass-entry screens to their backend PassActivity objects, keyed by a
 * random positive identifier. showNewPassPrompt picks the password or pattern screen from the
 * stored lock type. It reuses or creates a PassActivity, then starts the screen with a
 * PluginParcelable that carries mIService's binder and that identifier. The screen calls back
 * through mIService, whose methods each check the identifier, look up the PassActivity in
 * mPassActivities and hand the call on. Entries are added to mPassActivities but never removed
 * here.
 */
package com.renmeza.seallibrary.backend;

import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseArray;

import com.renmeza.seal.library.IProtection;
import com.renmeza.seal.library.IService;
import com.renmeza.seal.library.PluginParcelable;
import com.renmeza.seallibrary.Version;
import com.renmeza.seallibrary.ui.AppStartedPassword;
import com.renmeza.seallibrary.ui.AppStartedPattern;
import com.renmeza.seallibrary.utils.Configuration;

import java.security.SecureRandom;

/**
 * Manages the full-screen enter pass Activities of Seal, both the password and
 * the pattern design. An existing PassActivity with the same lock type is
 * reused instead of creating a new one.
 */
public class Connector {
	/**
	 * Global service object.
	 */
	protected SealService mSealService = null;

	/**
	 * Holds references to all Activities.
	 */
	private final SparseArray<PassActivity> mPassActivities = new SparseArray<PassActivity>();

	/**
	 * IService implementation that will redirect all incoming calls to the
	 * specified PassActivity.
	 */
	private final IService mIService = new IService.Stub() {

		// Accepts the plugin's own binder for a screen already started by showNewPassPrompt,
		// stores it on the matching PassActivity and refreshes that PassActivity's frontend so it
		// can use the new callback. The binder itself is not checked.
		@Override
		public void setLibraryCallback(PluginParcelable library) throws RemoteException {
			// Malformed plugin object?
			if (library == null) {
				// Every rejection in this stub is a RemoteException with no message, which reaches
				// the remote caller as a failed call.
				throw new RemoteException();
			}

			IBinder binder = library.getIBinder();
			int identifier = library.getIdentifier();

			// Malformed plugin?
			if (identifier <= 0) {
				// Identifiers handed out by showNewPassPrompt are always at least 1, so zero or
				// negative values cannot name a stored PassActivity.
				throw new RemoteException();
			}

			// Does the specified PassActivity not exist?
			PassActivity activity = mPassActivities.get(identifier);
			if (activity == null) {
				throw new RemoteException();
			}

			activity.setCallback(binder);

			activity.updateFrontend();
		}

		// Forwards an aborted pass entry to the PassActivity of the given screen.
		@Override
		public void passAborted(int identifier) throws RemoteException {
			// Malformed plugin?
			if (identifier <= 0) {
				throw new RemoteException();
			}

			// Does the specified PassActivity not exist?
			PassActivity activity = mPassActivities.get(identifier);
			if (activity == null) {
				throw new RemoteException();
			}

			activity.passAborted();
		}

		// A null hash is rejected before the lookup, so PassActivity.checkPass never receives null
		// from here.
		@Override
		public void checkPass(int identifier, String passHash) throws RemoteException {
			// Malformed plugin?
			if (identifier <= 0 || passHash == null) {
				throw new RemoteException();
			}

			// Does the specified PassActivity not exist?
			PassActivity activity = mPassActivities.get(identifier);
			if (activity == null) {
				throw new RemoteException();
			}

			activity.checkPass(passHash);
		}

		// This getter and the ones below follow the same validate-then-look-up pattern and only
		// return the PassActivity's current value.
		@Override
		public long getDeadline(int identifier) throws RemoteException {
			// Malformed plugin?
			if (identifier <= 0) {
				throw new RemoteException();
			}

			// Does the specified PassActivity not exist?
			PassActivity activity = mPassActivities.get(identifier);
			if (activity == null) {
				throw new RemoteException();
			}

			return activity.getDeadline();
		}

		@Override
		public int getRemainingTries(int identifier) throws RemoteException {
			// Malformed plugin?
			if (identifier <= 0) {
				throw new RemoteException();
			}

			// Does the specified PassActivity not exist?
			PassActivity activity = mPassActivities.get(identifier);
			if (activity == null) {
				throw new RemoteException();
			}

			return activity.getRemainingTries();
		}

		@Override
		public boolean isPasswordNumeric(int identifier) throws RemoteException {
			// Malformed plugin?
			if (identifier <= 0) {
				throw new RemoteException();
			}

			// Does the specified PassActivity not exist?
			PassActivity activity = mPassActivities.get(identifier);
			if (activity == null) {
				throw new RemoteException();
			}

			return activity.isPasswordNumeric();
		}

		@Override
		public String getHint(int identifier) throws RemoteException {
			// Malformed plugin?
			if (identifier <= 0) {
				throw new RemoteException();
			}

			// Does the specified PassActivity not exist?
			PassActivity activity = mPassActivities.get(identifier);
			if (activity == null) {
				throw new RemoteException();
			}

			return activity.getHint();
		}

		@Override
		public boolean isSealApp(int identifier) throws RemoteException {
			// Malformed plugin?
			if (identifier <= 0) {
				throw new RemoteException();
			}

			// Does the specified PassActivity not exist?
			PassActivity activity = mPassActivities.get(identifier);
			if (activity == null) {
				throw new RemoteException();
			}

			return activity.isSealApp();
		}

		// Unlike the other calls, the answer is checked here against the stored secret answer
		// rather than in the PassActivity. Null or empty answers are rejected before any lookup.
		@Override
		public boolean checkSecretAnswer(int identifier, String answer) throws RemoteException {
			// Malformed call?
			if (identifier <= 0 || TextUtils.isEmpty(answer)) {
				throw new RemoteException();
			}

			// Does the specified PassActivity not exist?
			PassActivity activity = mPassActivities.get(identifier);
			if (activity == null) {
				throw new RemoteException();
			}

			// Does the answer match the stored one?
			String secretAnswer = Configuration.getSecretAnswer(mSealService);
			// The comparison is exact and case-sensitive. With no stored answer, or a different
			// one, the result is false and the activity is not touched.
			if (secretAnswer == null || !secretAnswer.equals(answer)) {
				return false;
			}

			// The activity is notified only after a match, and true is returned after that call.
			activity.onSecretQuestionCorrect();
			return true;
		}
	};

	/**
	 * Creates a new Connector for the specified SealService.
	 * 
	 * @param service
	 *            The service which shall be controlled
	 */
	public Connector(SealService service) {
		// The service supplies the database helper used to read lock types and the context used to
		// start the screens.
		mSealService = service;
	}

	/**
	 * Displays a new enter pass Activity. Equivalent to
	 * showNewPassPrompt(intent, hashCode, taskId, false, false, null).
	 * 
	 * @param intent
	 *            Intent of the protected application.
	 * @param hashCode
	 *            Filter hash code.
	 * @param taskId
	 *            Task id of the protected application.
	 */
	public void showNewPassPrompt(Intent intent, int hashCode, int taskId) {
		// Shorthand for a plain startup prompt: control stays enabled, it is not a protection
		// request and there is no protection callback.
		showNewPassPrompt(intent, hashCode, taskId, false, false, null);
	}

	/**
	 * Displays a new enter pass Activity.
	 * 
	 * @param intent
	 *            Intent of the protected application.
	 * @param hashCode
	 *            Filter hash code.
	 * @param taskId
	 *            Task id of the protected application.
	 * @param disableControl
	 *            Whether or not the control shall be disabled.
	 * @param protectionRequest
	 *            Whether or not this is a protection request.
	 * @param protection
	 *            The protection callback
	 */
	public void showNewPassPrompt(Intent intent, int hashCode, int taskId, boolean disableControl,
			boolean protectionRequest, IProtection protection) {
		// Explicit Intent for a screen class in the main package. It also gets
		// FLAG_ACTIVITY_NEW_TASK, which Android requires when an Activity is started from a
		// Service context rather than an Activity.
		Intent startIntent = new Intent();

		// Start a normal startup prompt Activity. Select the Activity type
		// corresponding to the lock type.
		int lockType;
		// true selects the password screen as lock type 0 and false the pattern screen as lock
		// type 1. Reuse below matches PassActivity.getLockType against these numbers.
		if (mSealService.databaseHelper.getApplicationLockType(hashCode)) {
			startIntent.setClassName(Version.getMainPackage(), AppStartedPassword.class.getName());
			lockType = 0;
		} else {
			startIntent.setClassName(Version.getMainPackage(), AppStartedPattern.class.getName());
			lockType = 1;
		}

		// Ensure a new task will be started.
		startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// Try to reuse an Activity with the same lock type.
		PassActivity activity = null;
		// Whichever branch runs below sets this to a stored key, so the identifier sent to the
		// screen is never 0.
		int identifier = 0; // Holds the instance identifier
		// Takes the first stored PassActivity with the same lock type and overwrites its arguments
		// with this prompt's. A new entry is made only when none matches.
		for (int i = 0; i < mPassActivities.size(); i++) {
			if (mPassActivities.valueAt(i).getLockType() == lockType) {
				activity = mPassActivities.valueAt(i);
				// Update all attributes
				activity.updatePassActivity(intent, hashCode, taskId, disableControl, protectionRequest, protection);
				// Update the local identifier
				identifier = mPassActivities.keyAt(i);
				// Stop search loop
				break;
			}
		}

		// Could no existing Activity be reused?
		if (activity == null) {
			// nextInt(Integer.MAX_VALUE) yields 0 to Integer.MAX_VALUE - 1, so adding 1 gives 1 to
			// Integer.MAX_VALUE without overflow; for example a draw of 0 becomes 1. This is what
			// keeps identifiers above 0 for the stub's checks.
			activity = new PassActivity(this, lockType);
			// Generate random identifier, must be greater zero
			identifier = new SecureRandom().nextInt(Integer.MAX_VALUE) + 1;
			// Permanently store this activity
			mPassActivities.put(identifier, activity);

			// The arguments are set after the creation
			activity.updatePassActivity(intent, hashCode, taskId, disableControl, protectionRequest, protection);
		}

		// Create an "empty" PluginParcelable which can be send via the Intent
		// to the enter pass Activity. Create a local wrapper to make it
		// possible to pass the identifier too.
		PluginParcelable wrapper = new PluginParcelable();
		// The screen gets the binder of mIService, so its calls come back to this Connector. The
		// identifier selects the PassActivity among the stored ones.
		wrapper.setIBinder(mIService.asBinder());
		wrapper.setIdentifier(identifier);

		// Include the wrapper into the startup Intent
		startIntent.putExtra("com.renmeza.seal.library.EXTRA_CONNECTION", wrapper);

		// Update and start the Activity on a separate thread
		new Thread(new Runner(activity, startIntent)).start();
	}

	/**
	 * Carries one PassActivity and its start Intent to a new thread, so showNewPassPrompt returns
	 * without waiting for the frontend update or the Activity start.
	 */
	private class Runner implements Runnable {
		private final PassActivity mActivity;
		private final Intent mIntent;

		public Runner(PassActivity activity, Intent intent) {
			mActivity = activity;
			mIntent = intent;
		}

		/**
		 * Updates the frontend first, so the PassActivity's state is refreshed before its screen
		 * is launched.
		 */
		@Override
		public void run() {
			// Update the frontend of the PassActivity
			mActivity.updateFrontend();
			// Here is where the Activity is actually started
			mSealService.startActivity(mIntent);
		}
	}
}
