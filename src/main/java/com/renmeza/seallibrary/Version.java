/*
 * Holds the application's version list, the lite-edition limits, the package and permission names,
 * and the stored launcher and plugin intent strings with their hash codes. isLiteVersion is the
 * only method with logic: it reads purchase records to decide whether the full edition was bought.
 * The remaining methods return fixed values.
 */
package com.renmeza.seallibrary;

import android.content.Context;
import android.database.Cursor;

import com.renmeza.seallibrary.billing.PurchaseDatabase;

/**
 * Static constants describing the version, package names and intents of the application.
 *
 */
public final class Version {

	public static final boolean FOR_ANDROID_MARKET = true;
	/**
	 * Every version string of the application, listed from the oldest to the newest.
	 */
	public static final String[] VERSIONS = {
		"1.0.0",
		"1.1.0",
		"1.1.3",
		"1.2",
		"1.2.1",
		"1.2.2",
		"1.3",
		"1.3.1",
		"1.3.2",
		"1.5.0",
		"1.5.1"
	};
	
	// If this is set to true the versions can only check a maximum of 2 apps
	public static final boolean LITE_VERSION = true;
	
	/**
	 * The maximum number of protected apps allowed in the lite edition. AutoProtect uses it to cap
	 * how many new apps it adds.
	 */
	public static final int MAX_APPS_LITE_VERSION = 2;
	public static final int MAX_SITUATIONS_LITE_VERSION = 2;
	
	/**
	 * Returns true unless LITE_VERSION is false or a purchased item with id "full_version_001" is
	 * found. A null cursor is treated as no purchases, so the result is true.
	 */
	public static boolean isLiteVersion(Context context) {
		boolean litVersion = true;
		
		if (!LITE_VERSION) {
			return false;
		}
		
		PurchaseDatabase purchaseDatabase = new PurchaseDatabase(context);
		Cursor cursor = purchaseDatabase.queryAllPurchasedItems();
		if (cursor == null) {
			return litVersion;
		}
		try {
			final int productIdCol = cursor.getColumnIndexOrThrow("_id");
			while (cursor.moveToNext()) {
			    final String productId = cursor.getString(productIdCol);
			    // The loop keeps scanning after a match. The flag only ever goes from true to
			    // false, so duplicate rows change nothing.
			    if (productId.equals("full_version_001")) {
			    	litVersion = false;
			    }
			}
		} finally {
			// Closing the cursor in finally releases it even when the column lookup throws.
			cursor.close();
		}
		purchaseDatabase.close();
		return litVersion;
	}
	
    public static String getMainPackage() {
    	return "com.renmeza.sealtrial";
    }
	
	public static String getPermission() {
		return "com.renmeza.sealtrial.permisson.ACCESS_SEAL";
    }
	
	// Returns the hash code of the Seal launcher intent
	public static int getSealHashCode() {
		return 1612963494;
	}
	
	public static String getSealIntent() {
		// The intent is written as semicolon-separated key=value fields with an empty data and
		// type, naming the SealMain launcher activity in the main package.
		return "action=android.intent.action.MAIN;data=;type=;component="
				+ "com.renmeza.sealtrial/com.renmeza.seallibrary.ui.SealMain"
				+ ";"
				+ "category=android.intent.category.LAUNCHER";
	}
	
	public static int getLocaleHashCode() {
		return 418705955;
	}
	
	/**
	 * Same field layout as getSealIntent, but for the plugin edit activity, and with an empty
	 * category.
	 */
	public static final String getLocaleIntent() {
		return "action=com.soldevo.locale.intent.action.EDIT_SETTING;data=;type=;component="
				+ "com.renmeza.sealtrial/com.renmeza.seallibrary.localeplugin.EditSituations" + ";" 
				+ "category=";
	}
	
	public static String getOBPackageName() {
		return "fncaifdjhbliniieglgbpiiglpfcigofgbakmcbkfdpjbkfk";
	}
}
