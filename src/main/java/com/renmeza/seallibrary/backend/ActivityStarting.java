/*
 * Decides whether a starting activity belongs to a locked app, and if it does, asks the service's
 * connector to show a password prompt. Both overloads read shared state from SealService: the
 * overallControl and genericControlMethod flags, and the apps map, which they read under its own
 * lock. An app entry marked temporarily allowed lets exactly one start through and is then
 * cleared. The two-argument overload returns whether the start may proceed, which ActivityWatcher
 * uses as its answer. The overload with a task id instead pushes an already-started locked task to
 * the back through the reflected moveTaskToBack.
 */
package com.renmeza.seallibrary.backend;

import android.content.Intent;

import com.renmeza.seallibrary.utils.Utils;

import java.lang.reflect.InvocationTargetException;

public final class ActivityStarting {

	    /**
	     * When forceMethod is true, this path runs even if genericControlMethod is off. It is
	     * still skipped when overallControl is off.
	     */
	    public static void activityStart(SealService sealService, Intent origIntent, int taskId, boolean forceMethod) {
	    	try {
	    		boolean dangerousActivity = false;
	    		
	    		if (!sealService.overallControl) {
	    			return;
	    		}
	    		if (!forceMethod) {
	    			if(!sealService.genericControlMethod) {
	    				return;
	    			}
	    		}

	    		dangerousActivity = StaticActivities.checkDangerousActivity(origIntent);
	    	
	    		// For non-dangerous activities, uninstaller screens and starts that
	    		// isNewApplication rejects pass silently. Dangerous activities skip both checks
	    		// and always go on to the lock lookup.
	    		if (!dangerousActivity) {
			    	if (StaticActivities.isUninstaller(origIntent)) {
			    		return;
			    	}
	    		}

	    		if (!dangerousActivity) {
	    			if (!sealService.isNewApplication(taskId, origIntent)) {
	    				return;
	    			}
	    		}

	    		String packageName = origIntent.getComponent().getPackageName();
		    	// The id used as the key into apps comes from the database lookup by package name,
		    	// not from the intent's hash.
		    	int appId = sealService.databaseHelper.isComponentProtected(packageName, false);
				boolean isLocked = false;
	    		synchronized (sealService.apps) {
	    			MutableAppData appData = sealService.apps.get(appId);
	    			if (appData != null) {
	    				// The temporary allowance is used up here, so the next start of the same
	    				// app is checked again.
	    				if (appData.isTempAllowed()) {
	    					appData.setTempAllowed(false);
	    					return;
	    				}
	    				isLocked = appData.getState();
	    			}
				}
	    		if (isLocked) {
	    			if(!dangerousActivity) {	
		        		try {
							// Moves the locked app's task out of view before the prompt appears.
							// Reflection failures are reported but do not stop the prompt from
							// showing.
							sealService.moveTaskToBack.invoke(sealService.activityManager, taskId);
						} 
						catch (IllegalArgumentException e) { 
							Utils.sendErrorMessage(sealService, e);
						}
						catch (IllegalAccessException e) {
							Utils.sendErrorMessage(sealService, e);
						} 
						catch (InvocationTargetException e) {
							Utils.sendErrorMessage(sealService, e);
						}	catch (NullPointerException e) {
							Utils.sendErrorMessage(sealService, e);
						}
	    			} else {
	    				// Dangerous activities are not moved back, and the prompt receives task id
	    				// 1 in place of the real one.
	    				taskId = 1;
	    			}

	        		sealService.connector.showNewPassPrompt(origIntent, appId, taskId);
	        	}
	    	}
	    	catch (Exception e) {
	    		// Any other failure is reported, and no prompt is shown.
	    		Utils.sendErrorMessage(sealService, e);
	    	}
	    }
	    
	    
	    // the function returns true if the application start gets allowed; else false
	    public static boolean activityStart(SealService sealService, Intent origIntent) {
	    	boolean isLocked = false;
	    	int appId = 0;
			
	      	try {
	    		if (sealService.overallControl) {
	    			if (!sealService.genericControlMethod) {
	    				if (!origIntent.getComponent().getPackageName().equals("android")) {
							if (!StaticActivities.checkStaticActivities(origIntent)) {
								if (!StaticActivities.isSubActivity(sealService, origIntent.getComponent())) {
    					    		String action = origIntent.getAction();
	    					    	// Opening Settings, or a launcher MAIN intent, resets the last
	    					    	// application to (0, null). After that, isNewApplication
	    					    	// judges this start against a cleared record.
	    					    	if (action != null &&
	    					    			action.equals(android.provider.Settings.ACTION_SETTINGS)) {
	    					    		sealService.setLastApplication(0, null);
	    				    		} else if (action != null &&
											action.equals(Intent.ACTION_MAIN) &&
	    				    				origIntent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
	    				    			sealService.setLastApplication(0, null);
	    				    		}
    			    		
	    				    		int taskId = Utils.getTaskId(sealService, origIntent.getComponent().getPackageName());
	    				    		if (!sealService.isNewApplication(taskId, origIntent)) {
	    				    			return true;
	    				    		}
    			    		
		    		    			Intent intent = new Intent(Intent.ACTION_MAIN);
	    		    				intent.addCategory(Intent.CATEGORY_LAUNCHER);
	    		    				intent.setComponent(origIntent.getComponent());
	    		    				// For Settings, the key is the filter hash of a rebuilt
	    		    				// MAIN/LAUNCHER intent for the same component. This way it
	    		    				// matches the key of a launcher-added entry, not the raw
	    		    				// Settings intent.
	    		    				if (action != null &&
	    		    						action.equals(android.provider.Settings.ACTION_SETTINGS)) {
	    		    					appId = intent.filterHashCode();
	    		    				} else {
	    		    					appId = origIntent.filterHashCode();
	    		    				}
	    		    				
	    			    			synchronized (sealService.apps) {
	    	        					MutableAppData appData = sealService.apps.get(appId);
	    	        					if (appData != null) {
	    	        						if (appData.isTempAllowed()) {
	    	        							appData.setTempAllowed(false);
	    	        							return true;
	    	        						}
	    	        						isLocked = appData.getState();
	    	        					}
	    	    	            	 }
	    		    				if (isLocked) {
	    		    					// Returning false after the prompt tells the watcher to
	    		    					// block this start.
	    		    					sealService.connector.showNewPassPrompt(origIntent, appId, taskId);
	    		    					return false;
	    		    				} 
	    						} 
	    					}
    					}
	    			}
	    		}
	    	}
	    	catch (Exception e) {
	    		Utils.sendErrorMessage(sealService, e);
	    	}
	    	return true;
	    }
	}
