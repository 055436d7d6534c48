/*
 * Finds launchable apps that could interfere with protection, adds them to the protected list and
 * locks them, all through sealService.myServiceStub. An app counts as dangerous when its package
 * is in a preset list or it requests one of five permissions. In the lite edition,
 * already-protected apps are always kept, but new ones are capped by MAX_APPS_LITE_VERSION.
 */
package com.renmeza.seallibrary.backend;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.RemoteException;

import com.renmeza.seallibrary.Version;
import com.renmeza.seallibrary.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class AutoProtect {

	/**
	 * Returns the result of addNewApplications, or -1 if a remote call fails. The intent list and
	 * the hash-code list stay index-aligned throughout.
	 */
	public static int lockDangerousApps(SealService sealService) {
		List<Intent> listIntents = new ArrayList<Intent>();
		List<Integer> listHashCodes = new ArrayList<Integer>();

		// Creates an Intent that only matches apps that can be launched from the launcher
		PackageManager pm = sealService.getPackageManager();
	    // Each matching launcher activity becomes its own MAIN/LAUNCHER intent with an explicit
	    // component. Its filter hash is the key used to lock it.
	    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	    List<ResolveInfo> resolves = pm.queryIntentActivities(intent, 0);
	    
	    Iterator<ResolveInfo> it = resolves.iterator();
	    while(it.hasNext()) {
	    	ResolveInfo next = it.next();
	    	String packageName = next.activityInfo.applicationInfo.packageName;
	    	if (AutoProtect.isDangerousApp(sealService, packageName)) {
	    		Intent tmpIntent = new Intent(Intent.ACTION_MAIN);
	    		tmpIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	    		tmpIntent.setComponent(new ComponentName(next.activityInfo.applicationInfo.packageName,
					next.activityInfo.name));
	    		listIntents.add(tmpIntent);
	    		listHashCodes.add(tmpIntent.filterHashCode());
	    	}
	    }
	    if (Version.isLiteVersion(sealService)) {
	    	List<?> protApps;
			try {
				protApps = sealService.myServiceStub.queryAllApplications();
			} catch (RemoteException e) {
				Utils.sendErrorMessage(sealService, e);
				return -1;
			}
			// Free slots are the lite maximum minus the apps already protected. With a maximum of
			// 2 and 1 protected, one new app fits, and if the difference is zero or negative, none
			// are added.
			int difference = Version.MAX_APPS_LITE_VERSION - protApps.size();
	    	
	    	// reorganize the two lists
	    	List<Intent> tmpIntents = new ArrayList<Intent>();
	    	List<Integer> tmpHashCodes = new ArrayList<Integer>();
	    	int newAppCounter = 0;
	    	int listSize = listIntents.size();
	    	for (int i = 0; i < listSize; i++) {
	    		// The probe carries only the filter hash. Whether it is already protected is
	    		// decided by protApps.contains, using MutableAppData's equality.
	    		MutableAppData app = new MutableAppData("", listIntents.get(i).filterHashCode(), false, false, 0, 0);
	    		if (protApps.contains(app)) {
	    			tmpIntents.add(listIntents.get(i));
	    			tmpHashCodes.add(listHashCodes.get(i));
	    		} else {
	    			newAppCounter++;
	    			// New apps are kept in the order the package manager listed them, until the
	    			// free slots are used up.
	    			if (newAppCounter <= difference) {
	    				tmpIntents.add(listIntents.get(i));
	    				tmpHashCodes.add(listHashCodes.get(i));
	    			}
	    		}
	    	}
	    	listIntents = tmpIntents;
	    	listHashCodes = tmpHashCodes;
	    }
		int result = 0;
		try {
			result = sealService.myServiceStub.addNewApplications(listIntents, false, false, null, false);
			// Every app in the final list is then set to the locked state, including ones that
			// were already protected.
			sealService.myServiceStub.setApplicationsState(true, listHashCodes, true, false, false);
		} catch (RemoteException e) {
			Utils.sendErrorMessage(sealService, e);
			result = -1;
		}
		
		return result;
	}
	
	/**
	 * Returns true for preset packages, or when any requested permission is one of the five
	 * listed. A package that cannot be found, or that requests no permissions, yields false.
	 */
	public static boolean isDangerousApp(Context context, String packageName) {
		boolean result = false;
		
		if (checkPresetApps(packageName)) {
			return true;
		}
		
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo pkgInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
			String[] perms = pkgInfo.requestedPermissions;
			if (perms != null) {
				for (String p : perms) {
					if (p.equals("android.permission.KILL_BACKGROUND_PROCESSES")) {
						result = true;
						break;
					}
					if (p.equals("android.permission.RESTART_PACKAGES")) {
						result = true;
						break;
					}
					if (p.equals("android.permission.INSTALL_PACKAGES")) {
						result = true;
						break;
					}
					if (p.equals("android.permission.DELETE_PACKAGES")) {
						result = true;
						break;
					}
					if (p.equals("android.permission.FORCE_BACK")) {
						result = true;
						break;
					}
				}
			}
		} catch (PackageManager.NameNotFoundException nnfe) {
		}
		return result;
	}

	/**
	 * Exact, case-sensitive package-name match against a fixed list.
	 */
	private static boolean checkPresetApps(String packageName) {
		// some common applications which could cause problems
		String[] presetApps = {
				"com.android.vending",
				"com.android.settings",
				"org.zenthought.android.su",
				"com.noshufou.android.su",
				"com.soldevo.locale"
		};
		List<String> presetList = Arrays.asList(presetApps);
		
		if (presetList.contains(packageName)) {
			return true;
		}
		return false;
	}
}
