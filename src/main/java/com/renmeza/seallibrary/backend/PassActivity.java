package com.renmeza.seallibrary.backend;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.renmeza.seal.library.IPlugin;
import com.renmeza.seal.library.IProtection;
import com.renmeza.seal.library.IntentParcelable;
import com.renmeza.seallibrary.Version;
import com.renmeza.seallibrary.utils.Configuration;
import com.renmeza.seallibrary.utils.Utils;

import java.lang.reflect.InvocationTargetException;

/**
 * This class is used to simplify handling of pass requests from the pass prompt activities.
 */
public class PassActivity {

	/**
	 * Reference to {@link Connector} for accessing backend logic.
	 */
	private Connector mConnector = null;
	
	/* Properties copied from the pass request. */
	private int mLockType = -1;
	private Intent mIntent = null;
	private int mHashCode = 0;
	private int mTaskId = 0;
	private boolean mDisableControl = false;
    
	/**
	 * Currently active callback listener.
	 */
	private IPlugin mIPlugin = null;
	private boolean mProtectionRequest = false;
	private IProtection mIProtection = null;

	/**
	 * Constructor used by backend to create an instance representing
	 * an activity which will/is displayed as a pass prompt.
	 * 
	 * @param connector
	 * Connector which shall get invoked when calling methods of this
	 * class instance.
	 * @param lockType
	 * Type of the pass prompt: 0 password, 1 pattern.
	 */
	public PassActivity(Connector connector, int lockType) {
		mConnector = connector;
		mLockType = lockType;
	}

	/**
	 * @return The lock type passed to the constructor.
	 */
	protected int getLockType() {
		return mLockType;
	}
	
	/**
	 * Called internally.
	 */
	public void updatePassActivity(Intent intent, int hashcode, int taskId, boolean disableControl, boolean protectionRequest, IProtection protection) {
		mIntent = intent;
		mHashCode = hashcode;
		mTaskId = taskId;
		mDisableControl = disableControl;
		mProtectionRequest = protectionRequest;
		mIProtection = protection;
		
		// The fields are already overwritten when this throws, so a failed call still changes the
		// instance.
		if(mProtectionRequest && mIProtection == null) {
			throw new IllegalArgumentException("Requested protection but callback binder is null!");
		}
	}

	/**
	 * Used internally.
	 */
	public void updateFrontend() {
		boolean firstTry;

		// check if the application is already in answering phase or just starts the first try
		int maxTries = Configuration.getUnlockAttempts(mConnector.mSealService);
		// firstTry is true exactly when the stored count is 0. Example: max 5 and a stored 2 give
		// tries 3, and firstTry false.
		int tries = getRemainingTries();
		if(maxTries == tries)
			firstTry = true;
		else
			firstTry = false;

		// get deadline time
		long deadline = mConnector.mSealService.databaseHelper.getDeadlineTime(mHashCode);
		
		// push infos to the pass prompt
		IntentParcelable parcelable = new IntentParcelable();
		parcelable.setIntent(mIntent);
		if(isAvailable()) {
			try {
				mIPlugin.onAppUpdate(parcelable, null, firstTry, tries, deadline, mDisableControl);
			} catch (RemoteException e) {

			}
		}
	}

	/**
	 * Used internally.
	 */
	protected void setCallback(IBinder iBinder) throws RemoteException {
		// Only a live binder is accepted. Otherwise the caller gets a RemoteException and the
		// previous callback stays.
		if(iBinder != null && iBinder.isBinderAlive()) {
			mIPlugin = IPlugin.Stub.asInterface(iBinder);
			
		} else {
			throw new RemoteException();
		}
	}
	
	/**
	 * Used internally.
	 */
	
	protected void passAborted() throws RemoteException {
		// mIProtection can only be null when mProtectionRequest is false (see updatePassActivity),
		// so the short-circuit avoids dereferencing null.
		if(mProtectionRequest && mIProtection.asBinder().isBinderAlive()) {
			mIProtection.onPassAborted();
		}
	}

	/**
	 * Used internally.
	 */
	protected void checkPass(String pass) throws RemoteException {
		if(pass==null){
			throw new IllegalArgumentException("pass cannot be null");
		}
		// check if check pass is allowed
		if(mConnector.mSealService.databaseHelper.getDeadlineTime(mHashCode) > SystemClock.elapsedRealtime()) {
			Log.w("[Seal]", "The user is currently not allowed to enter a pass for this activity, ignoring request...");

		} else {
			// check password
			if(mConnector.mSealService.databaseHelper.checkPass(mHashCode, pass)) {
				// reset startup tries and deadline
				mConnector.mSealService.databaseHelper.resetStartupTries(mHashCode);
				// Tries and deadline are reset before the plugin is notified, so the next lock
				// starts with a full set of tries.
				mConnector.mSealService.databaseHelper.setDeadlineTime(mHashCode, true, 0);

				// answer caller
				if(isAvailable()) {
					try {
						mIPlugin.onPassSucceeded();
					} catch (RemoteException e) {
						Log.w("[Seal]", "Could not post pass check result to pass activity.", e);
					}
				}
				
				// check origin of call
				if(mDisableControl) {
					Intent notifyChange = new Intent("com.renmeza.seal.backend.ACTION_NOTIFICATION");
					notifyChange.putExtra("com.renmeza.seal.backend.EXTRA_CONTROL_CHANGED", true);
					mConnector.mSealService.sendBroadcast(notifyChange);
					
				} else if(mProtectionRequest) {
					if(mIProtection.asBinder().isBinderAlive()) {
						mIProtection.onPassCorrect();
					}
					
				} else {
					if(!mConnector.mSealService.genericControlMethod) {
						synchronized (mConnector.mSealService.apps) {
							MutableAppData appData = mConnector.mSealService.apps.get(mHashCode);
							if(appData == null) {
								// Without an app entry, the activity is not relaunched at all.
								return;
							}
							appData.setTempAllowed(true);
						}
					}
					allowBlockedActivity();
				}

			} else {
				int userTries;

				// get tries from db
				userTries = mConnector.mSealService.databaseHelper.getStartupTries(mHashCode, true);

				// A negative stored count is reported as 0 tries left, and the deadline is left
				// untouched.
				if(userTries < 0) {
					userTries = 0;

					// answer caller
					if(isAvailable()) {
						try {
							mIPlugin.onPassFailed(userTries, mConnector.mSealService.databaseHelper.getDeadlineTime(mHashCode));
						} catch (RemoteException e) {
							Log.w("[Seal]", "Could not post pass check result to pass activity.", e);
						}
					}

				} else {
					// update tries left
					userTries = Configuration.getUnlockAttempts(mConnector.mSealService) - userTries;

					if(userTries <= 0) {
						// no tries left: reset tries and set deadline
						mConnector.mSealService.databaseHelper.resetStartupTries(mHashCode);
						mConnector.mSealService.databaseHelper.setDeadlineTime(mHashCode, false, 0);
					}

					// answer caller
					if(isAvailable()) {
						try {
							// Reads the deadline after it may have been set above, so the plugin
							// sees the new lockout time.
							mIPlugin.onPassFailed(userTries, mConnector.mSealService.databaseHelper.getDeadlineTime(mHashCode));
						} catch (RemoteException e) {
							Log.w("[Seal]", "Could not post pass check result to pass activity.", e);
						}
					}
				}
			}
		}
	}

	/**
	 * Tells {@link com.renmeza.seallibrary.backend.SealService} to launch intent.
	 */
	private void allowBlockedActivity() {
		// Records the app before relaunching it, so its own launch is attributed to it.
		mConnector.mSealService.setLastApplication(mTaskId, mIntent.getComponent().getPackageName());

		// With a known task, the existing task is brought to front. Otherwise the intent is
		// started anew.
		if(mTaskId > 0) {
			try {
				if(!mConnector.mSealService.genericControlMethod) {
					MutableAppData appData = mConnector.mSealService.apps.get(mHashCode);
					if (appData != null) {
						// The temporary allowance is cleared here, once the task is resumed.
						appData.setTempAllowed(false);
					}
				}

				// check if the application is not dangerous
				if(!StaticActivities.checkDangerousActivity(mHashCode)) {
					// move task to front
					if(mConnector.mSealService.moveTaskToFront != null)
						mConnector.mSealService.moveTaskToFront.invoke(mConnector.mSealService.activityManager, mTaskId);

					else
						mConnector.mSealService.moveTaskToFront2.invoke(mConnector.mSealService.activityManager, mTaskId, 0);
				}

			} catch (IllegalArgumentException e) {
				Utils.sendErrorMessage(mConnector.mSealService, e);

			} catch (IllegalAccessException e) {
				Utils.sendErrorMessage(mConnector.mSealService, e);

			} catch (InvocationTargetException e) {
				Utils.sendErrorMessage(mConnector.mSealService, e);

			}

		} else {
			// Starting an activity from a Service context requires FLAG_ACTIVITY_NEW_TASK.
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			try {
				mConnector.mSealService.startActivity(mIntent);

			} catch (ActivityNotFoundException anfe) {
				Utils.sendErrorMessage(mConnector.mSealService, anfe);

			} catch (SecurityException e) {
				Utils.sendErrorMessage(mConnector.mSealService, e);

			}
		}
	}
	
	/**
	 * Returns deadline for authentication of this application in millis since boot 
	 * (see {@link SystemClock#elapsedRealtime()}).
	 */
	public long getDeadline() {
		return mConnector.mSealService.databaseHelper.getDeadlineTime(mHashCode);
		
	}
	
	/**
	 * @return Number of remaining tries before application will be locked with deadline.
	 */
	public int getRemainingTries() {
		return Configuration.getUnlockAttempts(mConnector.mSealService) - mConnector.mSealService.databaseHelper.getStartupTries(mHashCode, false);
	}
	
	/**
	 * Returns whether the protected application is Seal itself or not.
	 */
	public boolean isSealApp() {
		return mHashCode == Version.getSealHashCode();
	}
	
	/**
	 * Tells the current pass prompt that it received a result 
	 * from Seal's secret question.
	 */
	public void onSecretQuestionCorrect() {
		// answer caller
		if(isAvailable()) {
			try {
				mIPlugin.onPassSucceeded();
			} catch (RemoteException e) {
				Log.w("[Seal]", "Could not post security question result to pass activity.", e);
			}
		}
		
		// notify change
		Intent notifyChange = new Intent("com.renmeza.seal.backend.ACTION_NOTIFICATION");
		notifyChange.putExtra("com.renmeza.seal.backend.EXTRA_CONTROL_CHANGED", true);
		mConnector.mSealService.sendBroadcast(notifyChange);
	}
	
	/**
	 * @return Returns if password is set to numeric or not.
	 */
    public boolean isPasswordNumeric() {
		return mConnector.mSealService.databaseHelper.isApplicationPassNumeric(mHashCode);
	}
	
	/**
	 * Returns password hint associated with the password of locked application.
	 */
	public String getHint() {
		return mConnector.mSealService.databaseHelper.getApplicationPasswordHint(mHashCode);
	}

	/**
	 * Every plugin callback goes through this check, so a missing or dead plugin binder is skipped
	 * silently.
	 */
	private boolean isAvailable(){
		return mIPlugin != null && mIPlugin.asBinder().isBinderAlive();
	}
}
