/*
 * Watches the device log for activity launches and turns each one into an Intent that is handed to
 * the blocking logic. run() clears logcat and then streams ActivityManager messages, plus
 * WindowManager messages on SDK 14 and above, line by line. It keeps only lines that start with a
 * known launch or surface prefix. From those it reads the action, category, data and
 * "package/class" component. The constructor picks the per-SDK regex and key strings and stores
 * them in static fields, so the most recently constructed instance decides them for every
 * instance. stop() destroys the logcat process, which ends the read loop in run().
 */
package com.renmeza.seallibrary.backend;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import com.renmeza.seallibrary.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Logcat implements Runnable {

	/**
	 * Supplies tutorialFinished, which gates all matching, and also the package manager,
	 * setLastApplication and the context used for error reports.
	 */
	SealService sealService;
	/**
	 * Assigned inside run(); calling stop() before run() has started the process does nothing.
	 */
	private Process process = null;
	private static final int BUFFER_SIZE = 1024;

	// pattern is different on versions of Android
	private static final String START_ACTIVITY = "Starting activity: Intent { ";
	private static final String START_ACTIVITY_23 = "Starting: Intent { ";
	private static final String START_ACTIVITY_4_0 = "START {";
	private static final String START_ACTIVITY_3 = "START {";
	private static final String CREATE_SURFACE_4_0 = "createSurface Window{";

	/**
	 * Matches a whitespace-bounded "pkg/cls" token such as " com.foo/.Bar "; both surrounding
	 * spaces are required, so m.group() still includes them.
	 */
	private static final Pattern LINE_PATTERN_4_0 = Pattern.compile("\\s([a-zA-Z\\.\\_\\$0-9]+)\\/([a-zA-Z\\.\\_\\$0-9]+)\\s");
	private static final Pattern LINE_PATTERN_16 = Pattern.compile("\\scmp=([a-zA-Z\\.\\_\\$0-9]+)\\/([a-zA-Z\\.\\_\\$0-9]+)\\s");
	private static final Pattern LINE_PATTERN_15 = Pattern.compile("\\scomp=\\{([a-zA-Z\\.\\_\\$0-9]+)\\/([a-zA-Z\\.\\_\\$0-9]+)\\}\\s");
	/**
	 * Static and written by every constructor call; stays null until the first Logcat is built, so
	 * run() must not run before construction.
	 */
	private static Pattern LINE_PATTERN = null;

	private static String MATCH_ACTION = null;
	private static final String MATCH_ACTION_16 = "act=";
	private static final String MATCH_ACTION_15 = "action=";

	private static String MATCH_CATEGORIES = null;
	private static final String MATCH_CATEGORIES_16 = "cat=[";
	private static final String MATCH_CATEGORIES_15 = "categories={";

	private static String MATCH_CATEGORIES_END = null;
	private static final String MATCH_CATEGORIES_END_16 = "]";
	private static final String MATCH_CATEGORIES_END_15 = "}";

	private static String MATCH_DATA = null;
	private static final String MATCH_DATA_16 = "dat=";
	private static final String MATCH_DATA_15 = "data=";

	/**
	 * Only read below SDK 11, where it selects stripping "comp={" and "}" instead of "cmp=".
	 */
	private boolean removeBracket = false;


	public Logcat(SealService sealService) {
		this.sealService = sealService;

		// Android 4.0
		if(Build.VERSION.SDK_INT >= 14) {
			LINE_PATTERN = LINE_PATTERN_4_0;
			MATCH_ACTION = MATCH_ACTION_16;
			MATCH_CATEGORIES = MATCH_CATEGORIES_16;
			MATCH_CATEGORIES_END = MATCH_CATEGORIES_END_16;
			MATCH_DATA = MATCH_DATA_16;

		// Android 3.0
		} else if(Build.VERSION.SDK_INT >= 11) {
			removeBracket = true;
			LINE_PATTERN = LINE_PATTERN_4_0;
			MATCH_ACTION = MATCH_ACTION_16;
			MATCH_CATEGORIES = MATCH_CATEGORIES_16;
			MATCH_CATEGORIES_END = MATCH_CATEGORIES_END_16;
			MATCH_DATA = MATCH_DATA_16;

		// Android 1.5
		} else if(Build.VERSION.SDK.equals("3")) {
			removeBracket = true;
			LINE_PATTERN = LINE_PATTERN_15;
			MATCH_ACTION = MATCH_ACTION_15;
			MATCH_CATEGORIES = MATCH_CATEGORIES_15;
			MATCH_CATEGORIES_END = MATCH_CATEGORIES_END_15;
			MATCH_DATA = MATCH_DATA_15;

		// everything lower as android 3.0 and higher than 1.5
		} else {
			removeBracket = false;
			LINE_PATTERN = LINE_PATTERN_16;
			MATCH_ACTION = MATCH_ACTION_16;
			MATCH_CATEGORIES = MATCH_CATEGORIES_16;
			MATCH_CATEGORIES_END = MATCH_CATEGORIES_END_16;
			MATCH_DATA = MATCH_DATA_16;
		}
	}

	@Override
	public void run() {
		BufferedReader reader = null;

		try {
			// Clearing the log first and waiting for it keeps old launch entries from being
			// replayed as new ones; an interrupted waitFor ends run() quietly.
			Process clear = Runtime.getRuntime().exec("logcat -c");
			clear.waitFor();
			clear.destroy();
			
			// "-v raw" prints only the message text, which lets startsWith test the prefixes;
			// "*:S" silences every tag not listed.
			if(Build.VERSION.SDK_INT >= 14) // 4.0
				process = Runtime.getRuntime().exec("logcat -v raw ActivityManager:I WindowManager:I *:S");
			else
				process = Runtime.getRuntime().exec("logcat -v raw ActivityManager:I *:S");
			
			reader = new BufferedReader(new InputStreamReader(process.getInputStream()), BUFFER_SIZE);

			while (true) {
				// Returns null once the logcat stream closes, for example after stop() destroys
				// the process.
				String line = reader.readLine();
				if(line == null)
					break;

				try {
					// Until tutorialFinished is true, every line is read and dropped.
					if(sealService.tutorialFinished && (line.startsWith(START_ACTIVITY) || line.startsWith(START_ACTIVITY_23)
							 || line.startsWith(START_ACTIVITY_3) || line.startsWith(START_ACTIVITY_4_0)
							 || line.startsWith(CREATE_SURFACE_4_0))) {

						// make intent from this, ignore windows
						String action = null, category = null, data = null;

						// Surface lines carry no act=/cat=/dat= fields, so action, category and
						// data stay null and only the component is used.
						if(!line.startsWith(CREATE_SURFACE_4_0)) {
							action = getAction(line);
							category = getCategory(line);
							data = getData(line);
						}

						// special case: action is MAIN and category is HOME -> home screen is shown
						if(action != null && action.equals("android.intent.action.MAIN") && category != null && category.equals("android.intent.category.HOME"))
							sealService.setLastApplication(0, null);

						else {
							// Android 4.0: ignore START lines
							if(Build.VERSION.SDK_INT >= 14 && line.startsWith(START_ACTIVITY_4_0))
								continue;

							// find component in line
							Matcher m = LINE_PATTERN.matcher(line);

							// Only the first component token on the line is used.
							if(m.find()) {
								String foundPattern;
								try {
									foundPattern = m.group();

								} catch(IllegalStateException e) {
									continue;
								}

								createIntentAndInform(action, category, data, foundPattern);
							}
						}
					}

				} catch(Exception e) {
					// Any failure while handling one line is reported with that line as the
					// message, and reading continues with the next line.
					Utils.sendErrorMessage(sealService, new Exception(line));
				}

			}

		} catch (IOException e) {

		} catch (InterruptedException e) {

		} finally {
			// Runs whether the loop ended on end of stream, IOException or interruption, so the
			// logcat process is always destroyed here.
			if(reader != null)
				try {
					reader.close();
				} catch (IOException e) {}
			if(process != null)
				process.destroy();
		}
	}

	public void stop() {
		if(process != null)
			process.destroy();
	}

	/**
	 * Turns a matched component string into an intent. Example on 3.0+: " com.foo/.Bar " is
	 * trimmed to "com.foo/.Bar". Without removeBracket on older versions, " cmp=com.foo/.Bar "
	 * becomes "com.foo/.Bar" once "cmp=" is dropped; on 1.5, " comp={com.foo/.Bar} " loses
	 * "comp={" and "}".
	 */
	private void createIntentAndInform(String action, String category, String data, String matchedComponent) {
		String componentStr;
		ComponentName compName;

		// get componentName
		if(Build.VERSION.SDK_INT >= 11) {
			// On SDK 11 and above the 4.0 pattern is in use, so trimming the surrounding spaces
			// leaves just "pkg/cls".
			componentStr = matchedComponent.trim();

		} else {
			if(!removeBracket)
				componentStr = matchedComponent.trim().substring(4); // pattern matched starting with "cmp="

			else {
				componentStr = matchedComponent.trim(); // pattern matched starting with "comp={" and ending with "}"
				componentStr = componentStr.substring(6, componentStr.length() - 1);
			}
		}

		// get intent of logcat output and package-/class-name of componentName
		int index = componentStr.indexOf('/');
		// A match without a slash cannot be split into package and class, so it is only reported.
		if(index == -1)
			Utils.sendErrorMessage(sealService, new Exception(componentStr));

		else {
			String pkg = componentStr.substring(0, index);
			String cls = componentStr.substring(index + 1);

			// Relative class names get the package prefixed: "com.foo" with ".Bar" becomes
			// "com.foo.Bar".
			if(cls.startsWith("."))
				cls = pkg + cls;

			compName = new ComponentName(pkg, cls);

			// Components of the "android" system package are ignored entirely.
			if(!compName.getPackageName().equals("android")) {

				// check if application is installed on android versions higher than 4.0
				if(Build.VERSION.SDK_INT >= 14) {
					try {
						// This call throws IllegalArgumentException for a package that is not
						// installed, which skips the launch.
						sealService.getPackageManager().getApplicationEnabledSetting(compName.getPackageName());

						// check if component is HOME
						Intent intent = new Intent(Intent.ACTION_MAIN);
						intent.addCategory(Intent.CATEGORY_HOME);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						ResolveInfo res = sealService.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

						// A launch of the current default home activity is recorded like the HOME
						// intent case in run(), and nothing is forwarded.
						if(compName.getPackageName().equals(res.activityInfo.packageName) && compName.getClassName().equals(res.activityInfo.name)) {
							sealService.setLastApplication(0, null);
							return;
						}
					} catch(IllegalArgumentException e) { // exception thrown = element not installed -> invalid activity
						return;
					}
				}

				// fake own intent and inform on activity launch
				Intent intent = new Intent();

				if(action != null)
					intent.setAction(action);

				if(category != null)
					intent.addCategory(category);

				if(data != null)
					intent.setData(Uri.parse(data));

				intent.setComponent(compName);

				boolean isStatic = StaticActivities.checkStaticActivities(intent);
				boolean subActivity = StaticActivities.isSubActivity(sealService, compName);
				// Static or sub-activities keep their parsed intent and are forced to block; any
				// other activity is replaced below by a MAIN/LAUNCHER intent for the same
				// component.
				boolean forceBlock = isStatic || subActivity;

				// if activity is neither static nor a SubActivity -> change intent to MAIN/LAUNCHER activity
				if(!isStatic && !subActivity) {
					intent = new Intent();
					intent.setAction(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					intent.setComponent(compName);
				}

				// inform ActivityStarting
				ActivityStarting.activityStart(sealService, intent, Utils.getTaskId(sealService, pkg), forceBlock);
			}
		}
	}

	/**
	 * Reads the value after MATCH_ACTION up to the next space: "act=android.intent.action.MAIN
	 * cat=[..." yields "android.intent.action.MAIN". Returns null if the key is absent or no space
	 * follows it.
	 */
	private String getAction(String line) {
		int index = line.indexOf(MATCH_ACTION);
		if(index != -1) {
			int end = line.indexOf(" ", index);

			if(end != -1)
				return line.substring(index + MATCH_ACTION.length(), end);
		}

		return null;
	}

	/**
	 * Returns all text between the opening and closing markers, so "cat=[a,b]" yields "a,b" as one
	 * string.
	 */
	private String getCategory(String line) {
		int index = line.indexOf(MATCH_CATEGORIES);
		if(index != -1) {
			int end = line.indexOf(MATCH_CATEGORIES_END, index);

			if(end != -1)
				return line.substring(index + MATCH_CATEGORIES.length(), end);
		}

		return null;
	}

	/**
	 * Like getAction, this stops at the next space, so a data value that is last on the line with
	 * no trailing space gives null.
	 */
	private String getData(String line) {
		int index = line.indexOf(MATCH_DATA);
		if(index != -1) {
			int end = line.indexOf(" ", index);

			if(end != -1)
				return line.substring(index + MATCH_DATA.length(), end);
		}

		return null;
	}
}
