/*
 * Decides which intents get flagged. Delete requests for the com.renmeza.seal package handled by
 * the package installer are always flagged. checkStaticActivities also flags every other intent
 * unless it opens the system settings screen or Utils.isMainApp accepts it.
 */
package com.renmeza.seallibrary.backend;

import android.content.ComponentName;
import android.content.Intent;

import com.renmeza.seallibrary.utils.Utils;

public final class StaticActivities{

	/* DANGEROUS HASHCODES */
	public static final int HASH_CODE_UNINSTALLER = 1118854468;
	
	/* INTENT ACTIVITIES IDENTIFIERS */
	public static final String IDENT_UNINSTALLER = "action=android.intent.action.DELETE;data=package:com.renmeza.seal;type=;component=com.android.packageinstaller/com.android.packageinstaller.UninstallerActivity;category="; 

	private static Integer[] arrayHashesDangerous = { HASH_CODE_UNINSTALLER };

	private static String[] arrayDangerous = { "com.android.packageinstaller" };

	private StaticActivities() {}

	/**
	 * Returns true only when the action is ACTION_DELETE, the data string is exactly
	 * package:com.renmeza.seal and the component's package is listed in arrayDangerous. The
	 * component's package name is read without a check, so a delete intent for that package must
	 * carry a component.
	 */
	public static boolean checkDangerousActivity(Intent intent){
		String action = intent.getAction();
		if (action != null){
			if (action.equals(Intent.ACTION_DELETE)){
				String data = intent.getDataString();
				if ((data != null) && (data.equals("package:com.renmeza.seal"))){
					String packageKey = intent.getComponent().getPackageName();
					for (String s : arrayDangerous) {
						if (s.equals(packageKey)){ return true; }
					}
				}
			}
		}
		return false;
	}

	public static boolean checkDangerousActivity(int intentHashCode){
		for (int hashcode : arrayHashesDangerous) {
			if (hashcode == intentHashCode) {
				return true;
			}
		}
		return false;
	}

	public static boolean isUninstaller(Intent intent) {
		return ( intent.getComponent().getPackageName().equals("com.android.packageinstaller"));
	}

	/**
	 * A dangerous intent always gives true. Any other intent gives false only for the settings
	 * action or when Utils.isMainApp accepts it, and true otherwise.
	 */
	public static boolean checkStaticActivities(Intent intent) {
		
		if (!StaticActivities.checkDangerousActivity(intent)){
			String action = intent.getAction();
			if (( action != null  && action.equals(android.provider.Settings.ACTION_SETTINGS)) ||
					(Utils.isMainApp(intent))) { return false; }
		}
		return true;
	}
	
	/**
	 * Builds a package/class key such as com.example/com.example.Main and returns true exactly
	 * when databaseHelper.isComponentProtected returns 0 for it.
	 */
	public static boolean isSubActivity(SealService sealService, ComponentName componentName){
		StringBuilder activity = new StringBuilder();
		activity.append(componentName.getPackageName());
		activity.append("/");
		activity.append(componentName.getClassName());
		return (sealService.databaseHelper.isComponentProtected(activity.toString(), true) == 0);
	}

}
