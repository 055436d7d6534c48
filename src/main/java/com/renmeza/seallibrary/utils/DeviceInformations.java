/*
 * Builds a plain-text crash report. The lines are: the package name, its version name, the device
 * maker and model, the OS release with its SDK level, and the build fingerprint. A blank line and
 * the given trace follow.
 */
package com.renmeza.seallibrary.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Collects the facts about the device and Seal's version that go with a crash report.
 */
public class DeviceInformations {

	private final Context mContext;

	public DeviceInformations(final Context context) {
		mContext = context;
	}

	/**
	 * @param trace The stack trace of the uncaught exception.
	 * @return A readable report of the device, the installed version and the trace.
	 */
	public String createDeviceReport(final String trace) {
		// Looks this app's own package name up in the package manager. NameNotFoundException falls
		// back to the literal "unknown", so the report is still built.
		String versionName;
		try {
			versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			versionName = "unknown";
		}

		StringBuilder report = new StringBuilder();
		report.append("Package: ").append(mContext.getPackageName()).append('\n');
		report.append("Version: ").append(versionName).append('\n');
		report.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
		report.append("Android: ").append(Build.VERSION.RELEASE).append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n");
		report.append("Build: ").append(Build.FINGERPRINT).append("\n\n");
		report.append(trace);
		return report.toString();
	}
}
