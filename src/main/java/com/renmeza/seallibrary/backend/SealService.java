/*
 * Keeps the protection state at runtime and acts on every Intent that starts the service. onCreate
 * loads the preference values and registers the package and preference receivers. It then opens
 * the database, reads all protected apps into apps and creates the control manager and the
 * notification. onStartCommand and onStart pass each Intent to handleCommand, which runs exactly
 * one branch: alarm deadline, boot time correction, installer binder, Locale situations or plugin
 * pass request. isNewApplication and setLastApplication share lastTaskId and lastPackage on
 * appControlManager to tell a fresh app start from a continuing one, and clients reach the public
 * operations through myServiceStub.
 */
package com.renmeza.seallibrary.backend;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.renmeza.seal.library.IProtection;
import com.renmeza.seal.library.PluginParcelable;
import com.renmeza.seallibrary.Version;
import com.renmeza.seallibrary.billing.PurchaseCheck;
import com.renmeza.seallibrary.database.DatabaseHelper;
import com.renmeza.seallibrary.ui.AppStartedPassword;
import com.renmeza.seallibrary.ui.AppStartedPattern;
import com.renmeza.seallibrary.utils.Configuration;
import com.renmeza.seallibrary.utils.Utils;
import com.renmeza.seallibrary.utils.Versioning;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * This is the main service class, where all information is stored, the apps are protected and Seal's activities are started.<br><br>
 * 
 * It can be called via Intent with or without an action. Intents without an action carry alarm, boot, installer or Locale data.<br>
 * The Intent with the action <i>ACTION_PASS_REQUEST</i> must have data and is forwarded from the {@link RequestReceiver}.
 */
public class SealService extends Service  {
	
	/**
	 * Action of the broadcast sent after Locale situations change or apps are added or removed, so
	 * that open screens can refresh.
	 */
	public static final String BROADCAST_UI_UPDATE = "com.renmeza.seal.backend.UPDATE_UI_EVENT";
	public static final String ACTION_PASS_REQUEST = "com.renmeza.seal.backend.ACTION_PASS_REQUEST";
	public static final String EXTRA_ACTION_PACKAGE = "com.renmeza.seal.backend.EXTRA_ACTION_PACKAGE";
	/**
	 * Long extra holding the boot wall-clock time; a value above zero selects the boot correction
	 * branch of handleCommand.
	 */
	public static final String EXTRA_BOOT_TIME = "com.renmeza.seal.backend.EXTRA_BOOT_TIME";
	
	// Flags if the entire control is active or not
	protected boolean overallControl = false;
	
	// Flags if the genericControl method is used or not
	protected boolean genericControlMethod = true;
	
	// Flags if the tutorial is successfully finished or not
	protected boolean tutorialFinished = false;
	
	// Holds all data for all started activities of all protected applications
	protected SparseArray<MutableAppData> apps;
	
	// Main class for database access
	public DatabaseHelper databaseHelper;
	
	// A list of needed methods to control tasks and start the Android application
	protected AppControlManager appControlManager = null;
	
	// Manages all notification data
	protected ServiceNotification serviceNotification = null;
	
	// Methods that are used to control tasks
	protected Method moveTaskToBack = null;
	protected Method moveTaskToFront = null;
	protected Method moveTaskToFront2 = null;
	
	// Needed Objects to find methods used for root access
	protected Object activityManager = null;
	
	// Connector class to start Seal activities
	protected final Connector connector = new Connector(this);
	
	// Receiver for added / removed packages
	private BroadcastReceiver receiverPackageAction = null;
	
	// Listener for preference changes, held here since SharedPreferences keeps it only weakly
	private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = null;
	
	
	/**
	 * The binder uses the created ISealServiceStub to access the public functions provided here.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Every binding client gets the same stub instance, which is created when the service
		// object is constructed.
		return myServiceStub;
	}

	
	// --------------------------------------------------
	// ------------ Processing of Intents ---------------
	// --------------------------------------------------
	
	/**
	 * @deprecated
	 */
	@Override
	public void onStart(final Intent intent, final int startId) {
		// Older platforms deliver starts here instead of onStartCommand; both paths end in
		// handleCommand.
		handleCommand(intent);
	}
	
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		handleCommand(intent);
		// START_STICKY lets the system restart the service after it is killed, and the restart may
		// bring a null Intent, which handleCommand ignores.
		return START_STICKY;
	}
	
	
	/**
	 * Handles the original Intent with which this service has been called.<br><br>
	 * 
	 * The Intents in order of appearance:<br>
	 * 1. Alarm Intent: if the hash code is not 0, the deadline time of this Activity is set.<br>
	 * 2. Boot Intent: if a boot time is given, all deadline times are corrected by the time that passed since the last stored times.<br>
	 * 3. Installer Intent: it holds a PluginParcelable with the watcher binder, which is used to start the activity watcher.<br>
	 * 4. Locale Intent: a bundle sent from Seal's Locale plugin sets the states of the given situations.<br>
	 * 5. Pass request: a plugin asks whether the given component may be passed; the user is prompted if necessary.
	 */
	void handleCommand(final Intent intent) {
		if (intent != null) {
			// Zero is the default when the extra is absent, so a real alarm Intent must carry a
			// non-zero hash code.
			int hashCode = intent.getIntExtra("com.renmeza.seal.database.EXTRA_ALARM_INTENT_HASHCODE", 0);
			
			long lastBootTime = intent.getLongExtra(EXTRA_BOOT_TIME, 0);
			
			PluginParcelable binderParcel = intent.getParcelableExtra("com.renmeza.seal.installer.EXTRA_INSTALLER_BINDER");
			
			Bundle bundle = intent.getBundleExtra("com.renmeza.seal.localeplugin.EXTRA_LOCALE_BUNDLE");
			
			boolean isPluginIntent = false;

			if (intent.getAction() != null) {
				if (intent.getAction().equals(ACTION_PASS_REQUEST))	{
					isPluginIntent = true;
				}
			}
			
			// The branches are exclusive and are checked in this order, so an Intent that carries
			// several of these extras is handled only by the first one that matches; for example,
			// a pass request that also holds an alarm hash is treated as an alarm.
			if (hashCode != 0) {
				// First try to set deadline time
				databaseHelper.setDeadlineTime(hashCode, true, 0);
			} else if (lastBootTime > 0) {
				
				long correctionTime = 0;
				
				// Get reboot times from last time
				long lastSystemTime = Configuration.getLastSystemTime(this);
				long lastElapsedTime = Configuration.getLastElapsedTime(this);
				
				
				// Without both stored times the correction stays 0, and deadlines are updated with
				// no shift.
				if (lastSystemTime != 0 && lastElapsedTime != 0) {
					// Time between the last stored system time and the boot
					long timeOffset = lastBootTime - lastSystemTime;
					// Example: a stored system time of 1,000,000 and elapsed time of 400,000, a
					// boot at 1,500,000 and an elapsed time now of 20,000 give an offset of
					// 500,000 and a correction of 500,000 + 400,000 - 20,000 = 880,000.
					correctionTime = timeOffset + lastElapsedTime - SystemClock.elapsedRealtime();
				}
				
				databaseHelper.updateAllDeadlineTimes(correctionTime);
				
				// This runs after the update, so the stored times read above are used once before
				// they are replaced.
				Configuration.storeLastTimes(this, true);

			} else if (binderParcel != null) {
				// The binder is recovered by writing the parcelable into a fresh Parcel and
				// reading from position 0, so this assumes the strong binder is the first item
				// PluginParcelable writes.
				Parcel parcel = Parcel.obtain();
				binderParcel.writeToParcel(parcel, 0);
				parcel.setDataPosition(0);
				// Get transferred strong binder
				IBinder binderStrong = parcel.readStrongBinder();
				parcel.recycle();
				
				// Without a control manager or a binder, the installer Intent is dropped silently.
				if (binderStrong != null && appControlManager != null) {
					appControlManager.rootInstallActivityWatcher(binderStrong);
				}
			
			} else if (bundle != null) {
				
				bundle = Utils.checkUpdateBundle(bundle);
				
				// Parse through each key
				String situationsString = bundle.getString("com.renmeza.seal.localeplugin.EXTRA_KEY_SITUATIONS_2");

				if (!TextUtils.isEmpty(situationsString)) {
					// Entries are divided by semicolon; id and state are divided by colon
					String[] situations = situationsString.split(";");
					
					for (String situation : situations) {
						
						// Example: "3:true;7:false" turns situation 3 on and 7 off. An entry
						// without exactly one colon is skipped, and any state other than "true" in
						// any letter case becomes false.
						String[] parsed = situation.split(":");
						if (parsed.length == 2) {
							int situationId = Integer.valueOf(parsed[0]);
							boolean state = Boolean.valueOf(parsed[1]);
							// Set the given state of the situation
							if (myServiceStub != null) {
								try {
									myServiceStub.setSituationState(situationId, state);
						        } catch (RemoteException e) {
						            // A failing stub call ends the whole handling, so the
						            // remaining entries are not applied and the UI broadcast below
						            // is not sent.
						            return;
						        }
							}
						}
					}
					
					// Update UI (Locale dialog) using a Broadcast message
					Intent broadcastIntent = new Intent(BROADCAST_UI_UPDATE);
					sendBroadcast(broadcastIntent);
				}
				
			} else if (isPluginIntent) {
				// Builds the "package/class" key used to look up the protected component, for
				// example "a.b/a.b.Main".
				String fullName = intent.getStringExtra(RequestReceiver.EXTRA_PROTECTION_COMPONENT_PACKAGE) + "/" +
						intent.getStringExtra(RequestReceiver.EXTRA_PROTECTION_COMPONENT_CLASS);
				
				// A result of 0 means the component is not protected; otherwise the hash code
				// selects the stored launch Intent.
				hashCode = databaseHelper.isComponentProtected(fullName, true);
				// Check if protected or correct hashCode is given
				Intent sealIntent = databaseHelper.getActivityIntent(hashCode);
				if (hashCode != 0 && sealIntent != null) {	
					PluginParcelable pluginParcel = intent.getParcelableExtra(RequestReceiver.EXTRA_PROTECTION_PARCELABLE);
					IProtection iProtection = null;
					if (pluginParcel != null) {
						// A request accepted on the on-stop flag alone carries no parcelable, so
						// iProtection stays null and no callback can be made.
						iProtection = IProtection.Stub.asInterface(pluginParcel.getIBinder());
					}
					
					// Until the tutorial is finished, nothing happens here and the plugin gets no
					// answer.
					if (Configuration.isTutorialSuccessfullyFinished(this)) {
						if (!overallControl) {
							// Control is off, so pass directly
							if (iProtection != null) {
								try {
									// With control off, the plugin is answered at once as if the
									// pass were correct.
									iProtection.onPassCorrect();
								} catch (RemoteException e) {
									// Do nothing, destroy if finished or not responding
								}
							}
						} else if (sealIntent != null) {
							// With control on, the decision goes to the pass prompt started by the
							// connector, which receives the stored Intent, the hash code and
							// iProtection.
							connector.showNewPassPrompt(sealIntent, hashCode, 0, false, true, iProtection);
						}
					}
				} else {
					// This is also reached when the component is protected but no launch Intent is
					// stored for its hash code.
					Log.w("[Seal]", "Activity '" + fullName + "' not protected by Seal");
				}
			}
		}
	}
	
	
	// --------------------------------------------------
	// ------- Initial Variable / Receiver Setup --------
	// --------------------------------------------------
	
	/**
	 * Registers listeners and receivers and gets all information from the database.
	 */
	@Override
	public void onCreate() {
		// registerSharedPreferencesListener below loads overallControl before the notification is
		// built, which matters because createNotification reads that field.
		super.onCreate();	
		
		// Check purchases
		PurchaseCheck.checkPurchases(this);
		
		// Register SharedPreference Listener
		registerSharedPreferencesListener(this);
		
		// Register BroadcastReceiver if packages are added / removed
		registerPackageReceivers();
		
		// Open database
		databaseHelper = new DatabaseHelper(this);
		
		// Read main database table into apps SparseArray which holds all data at runtime
		apps = databaseHelper.queryAllApplicationsForBackend();		
		
		// Allow available managers to start
		if (appControlManager == null) {
			appControlManager = new AppControlManager(this);
		}		
		
		if (serviceNotification == null) {
			serviceNotification = new ServiceNotification(this);
			
			if (Configuration.isTutorialSuccessfullyFinished(this)) {
				// Foreground mode and its notification start only after the tutorial is finished;
				// before that, the notification object exists but nothing is shown.
				serviceNotification.startForeground();
			}
		}
		
		// Handle changes between versions of Seal
		Versioning.handleVersioning(null, this, false);
	}

	
	/**
	 * Stop foreground notification, close database and unregister receivers.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (serviceNotification != null) {
			serviceNotification.stopForeground();
		}
		
		if (databaseHelper != null) {
			databaseHelper.close();
		}
		
		if (receiverPackageAction != null) {
			// One call removes both registrations made for the added and removed filters.
			unregisterReceiver(receiverPackageAction);
		}
		
		if (serviceNotification != null) {
			// ServiceNotification registered itself as a receiver on this service in its
			// constructor, so it is unregistered here.
			unregisterReceiver(serviceNotification);
		}
	}
	

	/**
	 * Checks if this is a new started Activity, which means the task id or package name is different or the Activity is a main Activity.
	 * 
	 * @param taskId
	 * 			The taskId of the MutableAppData object.
	 * @param intent
	 * 			The Intent to check for a new ComponentName.
	 * @return <i>true</i> if a new application started, <i>false</i> if not (also for Seal's own Activities)
	 */
	public boolean isNewApplication(final int taskId, final Intent intent) {
		
		// Check if current activity is Seal's AppStartPassword / AppStartPattern
		if (intent.getComponent().getPackageName().equals(Version.getMainPackage())
				&& (intent.getComponent().getClassName().equals(AppStartedPassword.class.getName()) || 
						intent.getComponent().getClassName().equals(AppStartedPattern.class.getName()))) {
			// Seal's own password and pattern prompts never count as a new start, whatever their
			// task.
			return false;
		}
		
		// Set flag that tells if creation of a new AppData object is necessary
		boolean isNewApplication = false;

		// First test if the lastApplication exists
		if (appControlManager.lastTaskId == 0 && appControlManager.lastPackage == null) {
			// When both values are still unset, any start counts as new.
			isNewApplication = true;
		} // Then check if taskId and package name are different
		else if (appControlManager.lastTaskId != taskId && !appControlManager.lastPackage.equals(intent.getComponent().getPackageName())) {
			// Both the task and the package must differ. For example, last task 12 with package a
			// and new task 15 with package b is new, while task 12 with package b falls through to
			// the main Activity test.
			isNewApplication = true;
		} // A main Activity starts a new application
		else if (Utils.isMainApp(intent)) {
			// But check if activity can be main because it is a subactivity
			if (!StaticActivities.isSubActivity(this, intent.getComponent())) {
				// A launcher-style Activity counts as new only if StaticActivities does not list
				// it as a sub-activity of its app.
				isNewApplication = true;
			}
		}

		return isNewApplication;
	}
	
	
	/**
	 * Sets the attributes lastTaskId and lastPackage of the object lastApplication to the given values.
	 * 
	 * @param taskId The taskId of the stopped Activity.
	 * @param packageName The package name of the application that owns the stopped Activity.
	 */
	public void setLastApplication(final int taskId, final String packageName) {
		// These values are what isNewApplication compares against on the next start.
		appControlManager.lastTaskId = taskId;
		appControlManager.lastPackage = packageName;
	}
	
	
	/**
	 * Listens to SharedPreferences changes during runtime and readjust important variables.<br>
	 * 
	 * @param context Current SealService's context.
	 */
	private void registerSharedPreferencesListener(final Context context) {
		// Register SharedPreference Listener
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				
				// Keys other than these two are ignored, and a control method other than "generic"
				// or "root" leaves genericControlMethod unchanged; tutorialFinished is not
				// refreshed here and keeps the value read at registration.
				if (key.equals("preference_overall_control")) {
					overallControl = Configuration.getOverallControl(context);
				} else if (key.equals("preference_control_method")) {
					// Set variable here for performance (replace String check with simple boolean test)
					if ((Configuration.getControlMethod(context)).equals("generic")) {
						genericControlMethod = true;
					} else if ((Configuration.getControlMethod(context)).equals("root")) {
						genericControlMethod = false;
					}
				}
			}	
		};
		
		// The fields are also read once below, since the listener fires only on later changes.
		prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
		
		// Get variables that would be normally be needed for preferences and changes
		overallControl = Configuration.getOverallControl(context);
		
		// Set variable here for performance (replace String check with simple boolean test)
		if ((Configuration.getControlMethod(context)).equals("generic")) {
			genericControlMethod = true;
		} else if ((Configuration.getControlMethod(context)).equals("root")) {
			genericControlMethod = false;
		}
		
		tutorialFinished = Configuration.isTutorialSuccessfullyFinished(context);
	}
	
	
	/**
	 * Create and register receivers to get messages after application / packages are added or removed on the system.
	 */
	private void registerPackageReceivers() {
		IntentFilter packageInstalled = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		// Package broadcasts carry a package: URI, so without this data scheme the filter would
		// match nothing.
		packageInstalled.addDataScheme("package");
		IntentFilter packageRemoved = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
		packageRemoved.addDataScheme("package");
		
		receiverPackageAction = new PackageReceiver();
		registerReceiver(receiverPackageAction, packageInstalled);
		registerReceiver(receiverPackageAction, packageRemoved);		
	}
	
	
	/**
	 * Seal's PackageReceiver adds new applications automatically if they are considered dangerous. And it removes
	 * applications from the database if they are uninstalled.<br><br>
	 * 
	 * It does NOT listen to packages being replaced.
	 */
	public class PackageReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			
			if (action != null) {
				final Bundle bundle = intent.getExtras();
				
				if (bundle != null) { // Nothing to do then
				
					// Check if the package is being added to the system and automatically add it
					if (action.equals(Intent.ACTION_PACKAGE_ADDED) && Configuration.getAutoProtection(SealService.this)) {
						// The package name is the scheme-specific part of the package: URI.
						final String packageName = intent.getData().getSchemeSpecificPart();
						// Seal's own package is never auto-protected.
						if (!packageName.equals(Version.getMainPackage()) && AutoProtect.isDangerousApp(context, packageName)) {
							
							// Only the launcher activity is protected
							final Intent resolved = getLaunchIntent(packageName);
							
							// A package without a launcher Activity is left unprotected.
							if (resolved != null) {
								ArrayList<Intent> intents = new ArrayList<Intent>(1);
								intents.add(resolved);								
								ArrayList<Integer> listHashCode = new ArrayList<Integer>(1);
								// The hash code of the resolved Intent identifies it in the state
								// call that follows the add.
								listHashCode.add(resolved.filterHashCode());
								
								try {
									myServiceStub.addNewApplications(intents, false, false, null, false);
									myServiceStub.setApplicationsState(true, listHashCode, true, false, false);
									
							        // Update UI (everything) using a Broadcast message
							        final Intent broadcastIntent = new Intent(BROADCAST_UI_UPDATE);
									sendBroadcast(broadcastIntent);
						        } catch (RemoteException e) {
						        	// Do nothing in case the connection fails
						        }
							}
						}
					} else
					
					// Check if the package is being removed from a user and if data has been removed too; automatically remove it from the database
					if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
						final String packageName = intent.getData().getSchemeSpecificPart();
					
						if (!packageName.equals(Version.getMainPackage())) {
							// EXTRA_DATA_REMOVED is false when the app's data is kept, as during
							// an update, so only a full removal deletes the entry.
							final boolean packageRemoved = bundle.getBoolean(Intent.EXTRA_DATA_REMOVED);
							
							if (packageRemoved) {
								
								// The UI is told to refresh only when the database actually
								// removed something.
								if (databaseHelper.removeUninstalledApplication(packageName)) {
									// Update UI (applications fragments) using a Broadcast message
							        final Intent broadcastIntent = new Intent(BROADCAST_UI_UPDATE);
									sendBroadcast(broadcastIntent);
								}							
							}
						}
					}
				}
			}
		}
		
		
		/**
		 * Takes the package name to find the entry point (main activity) of the app's package.<br>
		 * 
		 * @param packageName
		 * 		Name of the package whose main activity will be started.
		 * @return 
		 * 		An Intent to start the entry point of this package.
		 */
		private Intent getLaunchIntent(final String packageName) {
			Intent current = null;
			Intent resolveIntent = new Intent(Intent.ACTION_MAIN);
			resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);

			// Scans every launcher Activity on the device and keeps the first one owned by the
			// package; if there is none, the result stays null.
			List<ResolveInfo> resolveInfoList = getPackageManager().queryIntentActivities(resolveIntent, 0);
			for (ResolveInfo resolveInfo : resolveInfoList) {
				if (resolveInfo.activityInfo.applicationInfo.packageName.equals(packageName)) {
					current = new Intent(Intent.ACTION_MAIN);
					current.addCategory(Intent.CATEGORY_LAUNCHER);
					current.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));
					break;
				}
			}
			
			return current;
		}
	}
	
	
	// --------------------------------------------------
	// ------------- IService Interface (AIDL) ----------
	// --------------------------------------------------
	
	/**
	 * Creates a new ISealServiceStub object, that is used to implement the IService interface.
	 */
	public final ISealService.Stub myServiceStub = new ISealServiceStub(this);
}
