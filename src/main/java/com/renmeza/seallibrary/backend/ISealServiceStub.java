/*
 * Binder implementation of ISealService that turns remote calls into database helper operations.
 * It also keeps sealService.apps, an in-memory SparseArray of MutableAppData keyed by Intent
 * filterHashCode, in step with the database. Cache changes are made while holding the lock on
 * sealService.apps, and the matching database write follows. Situations drive app states through
 * setApplicationsState: each active situation assigned to an app raises its counter, and linked
 * apps are active while that counter is above zero. setMainPass, setSituationState,
 * deleteSituations and editSituation all build on that method.
 */
package com.renmeza.seallibrary.backend;

import android.content.Intent;
import android.os.RemoteException;
import android.util.SparseArray;

import com.renmeza.seallibrary.Const;
import com.renmeza.seallibrary.Version;
import com.renmeza.seallibrary.utils.Configuration;
import com.renmeza.seallibrary.utils.Utils;
import com.renmeza.seallibrary.utils.Versioning;

import java.util.ArrayList;
import java.util.List;

/**
 * Class which implements the SealService interface. All calls are dispatched
 * to the database helper and other classes of the service.
 */
public class ISealServiceStub extends ISealService.Stub {
	/**
	 * Shared service whose databaseHelper, apps cache, connector and flags every method here reads
	 * or writes.
	 */
	private SealService sealService = null;

	public ISealServiceStub(SealService service) {
		sealService = service;
	}

	@Override
	public void setOverallControl(boolean allowControl) {
		// Turning control off also clears the last application and resets startup tries and the
		// deadline of every stored app. Turning it on only sets the flag.
		sealService.overallControl = allowControl;

		// Turning off the overall control?
		if (allowControl == false) {
			// Remove last application info
			sealService.setLastApplication(0, null);

			// Reset all startup tries and deadline times
			SparseArray<MutableAppData> applications = sealService.databaseHelper.queryAllApplicationsForBackend();
			// Keys of the returned array are the filter hash codes the database helper expects.
			for (int i = 0; i < applications.size(); i++) {
				int filterHashCode = applications.keyAt(i);
				sealService.databaseHelper.resetStartupTries(filterHashCode);
				sealService.databaseHelper.setDeadlineTime(filterHashCode, true, 0L);
			}
		}
	}

	@Override
	public void setMainPass(boolean lockType, boolean numeric, String passHash, String hint) throws RemoteException {
		// The same list is used twice: first Seal and the uninstaller get the given pass and are
		// activated, then it is cleared and used for the locale entry.
		List<Integer> listHashCodes = new ArrayList<Integer>(1);

		// Add Seal to the list of protected apps and sets its pass
		listHashCodes.add(Version.getSealHashCode());

		// Additionally add the uninstaller to the app list
		listHashCodes.add(StaticActivities.HASH_CODE_UNINSTALLER);

		// The following setApplicationsState call is a permanent change with situationIsLinked
		// false, so both apps get state true directly, whatever their situation counters are.
		setApplicationsPass(listHashCodes, lockType, numeric, passHash, hint);

		// Set these apps to active
		setApplicationsState(true, listHashCodes, true, false, false);

		// Exception, the locale always gets a fixed pass to be independent
		// of the main password
		listHashCodes.clear();
		// The locale entry gets Const.SEAL_MAGIC_NUMBER as its pass, so later main-pass changes do
		// not affect it.
		listHashCodes.add(Version.getLocaleHashCode());
		setApplicationsPass(listHashCodes, lockType, numeric, Const.SEAL_MAGIC_NUMBER, hint);

		// Set all apps which use the main password
		sealService.databaseHelper.updateApplicationsPassMain(lockType, numeric);

		// Set this flag so when Seal is opened next time the main menu
		// appears
		Configuration.setMainPassSet(sealService);

		// Check if user has completed tutorial already
		if (!Configuration.isTutorialSuccessfullyFinished(sealService)) {
			// Starts the background thread which scans
			// for dangerous applications to protect
			new Thread(new AutoProtectThread()).start();
		}
	}

	/**
	 * Opens the pass prompt for Seal's own intent with task id 0, passing overallControl on as the
	 * prompt's disableControl flag.
	 */
	@Override
	public void forceMainPass(boolean overallControl) {
		// Show new password prompt to set main password
		sealService.connector.showNewPassPrompt(Utils.intentFromIdentifier(Version.getSealIntent()),
				Version.getSealHashCode(), 0, overallControl, false, null);
	}

	@Override
	public boolean startControlMethod(boolean root) {
		// Returns false without changing anything when there is no appControlManager. Otherwise
		// genericControlMethod is set to the inverse of root before the control method is started.
		boolean returnValue = false;
		if (sealService.appControlManager != null) {
			sealService.genericControlMethod = !root;

			returnValue = sealService.appControlManager.startControlMethod(root, true);
		}

		return returnValue;
	}

	/**
	 * Records the main package and its task id as the last application before marking the tutorial
	 * finished.
	 */
	@Override
	public void setTutorialSuccessfullFinished() {
		// Set the stored package name to main
		sealService.setLastApplication(Utils.getTaskId(sealService, Version.getMainPackage()), Version.getMainPackage());
		// Set internal flag
		sealService.tutorialFinished = true;
	}

	@Override
	public void initiateVersionUpdate(String newVersion, String oldVersion) {
		Versioning.doBackgroundChanges(sealService, newVersion, oldVersion);
	}

	@Override
	public int rescanForDangerousApps() {
		// Returns the result of AutoProtect.lockDangerousApps; a count is assumed from the return
		// type.
		return AutoProtect.lockDangerousApps(sealService);
	}

	@Override
	public long getDeadlineTime(int intentHashCode) {
		return sealService.databaseHelper.getDeadlineTime(intentHashCode);
	}

	@Override
	public List<MutableAppData> queryAllApplications() {
		return sealService.databaseHelper.queryAllApplications();
	}

	@Override
	public MutableAppInfos getApplicationDetails(int hashCode) {
		// Builds the details from several database queries. mDangerous is set only if a stored app
		// has this hash code.
		MutableAppInfos item = new MutableAppInfos();

		// Get the stored lock type
		item.mPassword = sealService.databaseHelper.getApplicationLockType(hashCode);

		// Get the stored pass type (numeric/alphanumeric) of the program
		item.mNumeric = sealService.databaseHelper.isApplicationPassNumeric(hashCode);

		// Check if the passed hash code stands for an application that is
		// dangerous. To do this all stored applications are searched for
		// the hash code.
		List<MutableAppData> listApps = sealService.databaseHelper.queryAllApplications();
		// The loop does not stop at the first match, so if several stored entries share the hash
		// code, the last one decides mDangerous.
		for (MutableAppData infos : listApps) {
			if (infos.getIntentHashCode() == hashCode) {
				item.mDangerous = AutoProtect.isDangerousApp(sealService,
						infos.getIntent().getComponent().getPackageName());
			}
		}

		// Whether the application uses the main pass
		item.mMainPass = sealService.databaseHelper.isApplicationPassMain(hashCode);

		// Return the application's hint (possibly null)
		item.mPasswordHint = sealService.databaseHelper.getApplicationPasswordHint(hashCode);

		// Return the list of assigned situations
		item.mListAssignedSituations = sealService.databaseHelper.getAssignedSituations(hashCode);

		return item;
	}

	@Override
	public String getApplicationPasswordHint(int hashCode) {
		return sealService.databaseHelper.getApplicationPasswordHint(hashCode);
	}

	/**
	 * Elements of listIntents must be Intents, or the cast in the loop throws ClassCastException.
	 * Apps already in the cache keep their flags, and new cache entries get only the linked flag.
	 * The database insert happens after the lock is released.
	 */
	@Override
	public int addNewApplications(@SuppressWarnings("rawtypes") List listIntents, boolean mainPass, boolean numeric,
			String applicationPass, boolean linked) throws RemoteException {
		// Make object locking
		synchronized (sealService.apps) {
			// Add new applications to the local list
			for (Intent app : (List<Intent>) listIntents) {
				int intentHashCode = app.filterHashCode();

				MutableAppData appData = sealService.apps.get(intentHashCode);
				// Only insert if no object already exists
				if (appData == null) {
					appData = new MutableAppData();
					// ONLY set flag, do NOT set stateActive!
					appData.setLinked(linked);
					sealService.apps.put(intentHashCode, appData);
				}
			}
		}

		return sealService.databaseHelper.addNewApplications(listIntents, mainPass, numeric, applicationPass, linked);
	}

	/**
	 * Deleting a key that is not in the cache does nothing, so the database result decides the
	 * return value.
	 */
	@Override
	public boolean removeApplications(@SuppressWarnings("rawtypes") List listHashCodes) throws RemoteException {
		// Make object locking
		synchronized (sealService.apps) {
			// Remove the applications from the local list
			for (int i : (List<Integer>) listHashCodes) {
				sealService.apps.delete(i);
			}
		}

		return sealService.databaseHelper.removeApplications(listHashCodes);
	}

	@Override
	public void setApplicationsPass(@SuppressWarnings("rawtypes") List selectedApps, boolean lockType, boolean numeric,
			String userPass, String hint) {
		sealService.databaseHelper.setApplicationsPass(selectedApps, lockType, numeric, userPass, hint);
	}

	@Override
	public int createNewSituation(String situationName) throws RemoteException {
		return sealService.databaseHelper.createNewSituation(situationName);
	}

	/**
	 * Each active situation is switched off first and its apps are counted down with deleted set.
	 * With deleted set, a linked app whose counter reaches 0 loses its state only if the database
	 * still lists more than one assigned situation. For example, 1 assignment gives 1 - 1 = 0 and
	 * the state is kept, while 2 gives 1 and the state is cleared. The list must be an ArrayList
	 * because of the casts.
	 */
	@Override
	public boolean deleteSituations(@SuppressWarnings("rawtypes") List listSituationIds, boolean deleteApps)
			throws RemoteException {
		for (int id : (ArrayList<Integer>) listSituationIds) {
			if (getSituationState(id)) {
				// Set situation to inactive before turning its apps off
				sealService.databaseHelper.setSituationState(id, false);

				List<Integer> listHashCodes = sealService.databaseHelper.queryAllSituationIntents(id);
				if (listHashCodes != null) {
					// Turn all the apps associated with this situation off.
					setApplicationsState(false, listHashCodes, false, true, true);
				}
			}
		}

		return sealService.databaseHelper.deleteSituations((ArrayList<Integer>) listSituationIds, deleteApps);
	}

	/**
	 * Works out the difference between the old and new associations. For example, old [A, B] and
	 * new [B, C] leave B untouched, assign C and then remove A.
	 */
	@Override
	public void editSituation(String newSituationName, @SuppressWarnings("rawtypes") List listNewIntents,
			List<String> listNewIntentLabels, int situationId) throws RemoteException {
		// Change the label of the situation
		sealService.databaseHelper.updateSituationLabel(newSituationName, situationId);

		// Remove duplicates from the new list since we don't want to delete
		// associations just to re-add them.
		ArrayList<Intent> listFinalIntents = new ArrayList<Intent>();
		ArrayList<String> listFinalLabels = new ArrayList<String>();

		// Get list of associations and check each association against
		// the updated one
		List<Integer> listOldHashCodes = queryAllSituationIntents(situationId);

		// Handle special case first if association list was empty before!
		if (listOldHashCodes == null) {
			// No stored associations means every new intent is assigned. The casts require
			// ArrayLists here.
			listFinalIntents = (ArrayList<Intent>) listNewIntents;
			listFinalLabels = (ArrayList<String>) listNewIntentLabels;
		} else {
			// hashCode is an Integer, so the remove call below uses remove(Object) and deletes the
			// matching value, not an index. After the loop, listOldHashCodes holds only
			// associations that were dropped.
			for (Intent updatedApp : (ArrayList<Intent>) listNewIntents) {
				Integer hashCode = updatedApp.filterHashCode();

				// Is the old list containing this association too?
				if (listOldHashCodes.contains(hashCode)) {
					// Remove it since this associations
					// does not need to be changed
					listOldHashCodes.remove(hashCode);
				} else {
					// Add new app object to new list
					listFinalIntents.add(updatedApp);
					// Add the label too!
					listFinalLabels.add(listNewIntentLabels.get(listNewIntents.indexOf(updatedApp)));
				}
			}
		}

		// Assign the new applications to the situation
		if (listFinalIntents.size() > 0) {
			// assignIntentsWithSituation registers the apps as linked and counts the situation for
			// them if it is active.
			assignIntentsWithSituation(listFinalIntents, listFinalLabels, situationId, false);
		}

		// Remove all associations that are not to be associated anymore.
		// The old list now only contains these associations.
		if (listOldHashCodes != null) {
			// The situation state is read once, so every removed association below is handled the
			// same way.
			boolean isActive = false;
			if (getSituationState(situationId)) {
				isActive = true;
			}

			for (Integer oldIntent : listOldHashCodes) {
				// Removes the app from the situation in the database before the in-memory counter
				// is lowered.
				sealService.databaseHelper.removeIntentSituationAssignment(oldIntent, situationId, false, false, false);

				// If this situation is currently active then the
				// application's state may have to be updated
				if (isActive) {
					MutableAppData appData;
					// Make object locking
					synchronized (sealService.apps) {
						// Query the list for the old intent
						appData = sealService.apps.get(oldIntent);
						// An app without a cache entry has no counter to lower. Continuing inside
						// the synchronized block releases the lock as usual.
						if (appData == null) {
							continue;
						}

						// A non-permanent deactivation lowers the counter by one. With deleted
						// false, a linked app loses its state once the counter reaches 0.
						List<Integer> listHashCode = new ArrayList<Integer>(1);
						listHashCode.add(oldIntent);

						// This situation no longer influences the
						// application, so count it as deactivated
						setApplicationsState(false, listHashCode, false, false, false);
					}
				}
			}
		}
	}

	@Override
	public List<String> queryAllSituations() throws RemoteException {
		return sealService.databaseHelper.queryAllSituations();
	}

	@Override
	public List<String> querySituationIntentLabels(int situationId) throws RemoteException {
		return sealService.databaseHelper.querySituationIntentLabels(situationId);
	}

	@Override
	public boolean assignIntentsWithSituation(@SuppressWarnings("rawtypes") List listIntents,
			List<String> listIntentLabels, int situationId, boolean linked) throws RemoteException {
		// Apps are first added as linked entries with no own pass. The situation is counted for
		// them only if the database assignment succeeds and the situation is active. An inactive
		// situation returns true without changing any state.
		boolean retval = false;

		// First of all add these new applications and let them be managed
		// by Seal as linked applications.
		addNewApplications(listIntents, false, false, null, true);

		// Begin assigning applications
		if (sealService.databaseHelper.assignIntentsWithSituation(listIntents, listIntentLabels, situationId)) {
			// Generate new list with the hash codes of all intents
			List<Integer> listHashCodes = new ArrayList<Integer>(listIntents.size());
			for (Intent intent : (List<Intent>) listIntents) {
				listHashCodes.add(intent.filterHashCode());
			}

			// Is the situation inactive?
			boolean isSituationActive = getSituationState(situationId);
			if (isSituationActive == false) {
				retval = true;
			} else {
				// Here isSituationActive is always true, so each app's counter goes up by one, and
				// linked apps become active.
				retval = setApplicationsState(false, listHashCodes, isSituationActive, true, false);
			}
		}

		return retval;
	}

	@Override
	public boolean removeAllSituationAssignments(@SuppressWarnings("rawtypes") List selectedApps) {
		// Resets the counter of every listed app and clears the state of the linked ones, then
		// writes the assignments and the states to the database. If any app has no cache entry,
		// the method returns false before any database write.
		boolean retval = false;
		SparseArray<MutableAppData> changes = new SparseArray<MutableAppData>();

		// Make object locking
		synchronized (sealService.apps) {
			for (int app : (List<Integer>) selectedApps) {
				MutableAppData appData = sealService.apps.get(app);
				if (appData == null) {
					return retval;
				}

				// Reset situation associated counter since all situations will
				// be removed
				appData.setActiveCount(0);

				// If this application is linked to situations then the
				// stateActive flag must be set back to false.
				if (appData.getLinked()) {
					appData.setState(false);
				}

				changes.put(app, appData);
			}
		}

		sealService.databaseHelper.removeAllSituationAssignments((ArrayList<Integer>) selectedApps);

		retval = sealService.databaseHelper.setApplicationsState(changes);

		return retval;
	}

	/**
	 * With forceIt the database unlinks the whole list and every cached entry is updated.
	 * Otherwise each app is asked for separately, and only those the database unlinked are updated
	 * in the cache. The database is always written before the cache.
	 */
	@Override
	public void unlinkApps(@SuppressWarnings("rawtypes") List listIntentHashCodes, boolean forceIt) {
		// Try to unlink the listed application using the database and store the
		// unlinked apps in a new list
		if (forceIt) {
			sealService.databaseHelper.unlinkApps((ArrayList<Integer>) listIntentHashCodes, forceIt);

			// Make object locking
			synchronized (sealService.apps) {
				// Update the local list too!
				for (Integer hashCode : (ArrayList<Integer>) listIntentHashCodes) {
					MutableAppData appData = sealService.apps.get(hashCode);
					if (appData != null) {
						appData.setLinked(false);
					}
				}
			}
		} else {
			// Only unlink the apps the database allows to unlink
			ArrayList<Integer> unlinkListIntentHashCodes = new ArrayList<Integer>();
			for (Integer hashCode : (ArrayList<Integer>) listIntentHashCodes) {
				if (sealService.databaseHelper.unlinkAppIfAllowed(hashCode)) {
					unlinkListIntentHashCodes.add(hashCode);
				}
			}

			// Make object locking
			synchronized (sealService.apps) {
				// Update the local list too!
				for (Integer hashCode : unlinkListIntentHashCodes) {
					MutableAppData appData = sealService.apps.get(hashCode);
					if (appData != null) {
						appData.setLinked(false);
					}
				}
			}
		}
	}

	@Override
	public List queryAllSituationIntents(int situationId) throws RemoteException {
		return sealService.databaseHelper.queryAllSituationIntents(situationId);
	}

	/**
	 * Central state update. A permanent change sets the linked flag: unlinked apps take active
	 * directly, and linked apps take isActiveBySituations(). A non-permanent change counts one
	 * situation up or down, and only linked apps change state. For example, a linked app activated
	 * by S1 and S2 reaches a count of 2. Deactivating S1 leaves 1 and it stays active.
	 * Deactivating S2 leaves 0 and it becomes inactive.
	 */
	@Override
	public boolean setApplicationsState(boolean permanentChange, @SuppressWarnings("rawtypes") List selectedApps,
			boolean active, boolean situationIsLinked, boolean deleted) throws RemoteException {
		boolean retval = true;
		SparseArray<MutableAppData> changes = new SparseArray<MutableAppData>();

		// Make object locking
		synchronized (sealService.apps) {
			// permanentChange indicates that a direct app change has been
			// made; otherwise the number of influences from situations is
			// counted
			for (int app : (List<Integer>) selectedApps) {
				// Every app in the list must have an object in order to
				// count the number of assigned situations and to determine
				// the global state (active/not active).
				MutableAppData appData = sealService.apps.get(app);
				// Missing cache entries are created, so every listed app has a counter to update.
				if (appData == null) {
					appData = new MutableAppData();
					sealService.apps.put(app, appData);
				}

				if (permanentChange) {
					// Set IsLinked flag of the application object
					appData.setLinked(situationIsLinked);

					// Must the application be unlinked?
					if (situationIsLinked == false) {
						// Set the requested state directly
						appData.setState(active);
					} else {
						// If the application is linked then only the
						// situations should be allowed to count. Reset the
						// state to true if one or more situations are active
						appData.setState(appData.isActiveBySituations());
					}
				} else {
					if (active) {
						// Increase counter that shows the number of situations
						// allowing this application to become active
						appData.incActiveCount();
						// Set the active flag if the app is linked
						if (appData.getLinked()) {
							appData.setState(true);
						}
					} else {
						// Only deactivate if the counter really reaches zero,
						// otherwise this application may still be active due
						// to another situation!
						if (appData.decActiveCount() == 0 && appData.getLinked()) {
							// On deletion only change the state if other
							// situations are still assigned
							if (!deleted || sealService.databaseHelper.getAssignedSituations(app).size() - 1 > 0) {
								appData.setState(false);
							}
						}
					}
				}

				changes.put(app, appData);
			}
		}

		// Only write if there are changes
		if (changes.size() > 0) {
			// An empty input list skips the database write and returns true.
			retval = sealService.databaseHelper.setApplicationsState(changes);
		}

		return retval;
	}

	@Override
	public boolean getSituationState(int situationId) {
		return sealService.databaseHelper.getSituationState(situationId);
	}

	/**
	 * When the situation already has the requested state, nothing is done and true is returned.
	 * This keeps a situation from being counted twice for its apps. The database write and the
	 * counter update both run otherwise, and the counter update's result is the one returned.
	 */
	@Override
	public boolean setSituationState(int situationId, boolean active) throws RemoteException {
		boolean retval = true;

		// Only perform update if the new state is different from the current one
		if (getSituationState(situationId) != active) {
			retval = sealService.databaseHelper.setSituationState(situationId, active);

			List<Integer> listHashCodes = sealService.databaseHelper.queryAllSituationIntents(situationId);

			// May be null if no intents are assigned.
			if (listHashCodes != null) {
				// Count the situation for all its applications
				retval = setApplicationsState(false, listHashCodes, active, true, false);
			}
		}

		return retval;
	}

	/**
	 * Small thread that fires up automatic scan.
	 */
	private class AutoProtectThread extends Thread {

		/**
		 * Started only from setMainPass while the tutorial is not yet finished.
		 */
		public AutoProtectThread() {
		}

		/**
		 * Runs at background priority, adds any dangerous apps found, then broadcasts a UI update
		 * event so open screens can reload the app list.
		 */
		@Override
		public void run() {
			// Lower the priority of the scanning thread itself
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

			// Scan for dangerous applications and add them if found
			AutoProtect.lockDangerousApps(sealService);

			// Broadcast event to update the UI
			Intent updateUIEvent = new Intent("com.renmeza.seal.backend.UPDATE_UI_EVENT");
			sealService.sendBroadcast(updateUIEvent);
		}
	}
}
