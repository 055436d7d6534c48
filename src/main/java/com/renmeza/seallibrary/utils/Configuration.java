/*
 * Each getter reads the default shared preferences and returns the stored value or a fixed
 * default, so an unset key cannot be told apart from a stored default. Each setter writes one key
 * and commits at once. Several numbers are stored as strings and parsed on every read. The state
 * flags other than first_user_start can only be set to true.
 */
package com.renmeza.seallibrary.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

/**
 * Static access to Seal's settings, stored in the default SharedPreferences under the keys
 * that res/xml/preferences.xml uses (SealService listens there for changes).
 */
public final class Configuration {

	private Configuration() {}

	private static SharedPreferences prefs(final Context context) {
		// Looked up anew on every call; no instance is cached in this class.
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static void putBoolean(final Context context, final String key, final boolean value) {
		// commit writes before it returns, so the value is stored once the setter returns, and the
		// calling thread waits for the write.
		prefs(context).edit().putBoolean(key, value).commit();
	}

	private static void putString(final Context context, final String key, final String value) {
		prefs(context).edit().putString(key, value).commit();
	}

	// --------------------------------------------------
	// -------------- User preferences ------------------
	// --------------------------------------------------

	public static boolean getOverallControl(final Context context) {
		// True when the key has never been written.
		return prefs(context).getBoolean("preference_overall_control", true);
	}

	public static void setOverallControl(final Context context, final boolean enabled) {
		putBoolean(context, "preference_overall_control", enabled);
	}

	/**
	 * @return "generic", "root" or "none_set" if no control method has been chosen yet.
	 */
	public static String getControlMethod(final Context context) {
		// The "none_set" default lets callers detect that no method was ever chosen.
		return prefs(context).getString("preference_control_method", "none_set");
	}

	public static void setControlMethod(final Context context, final String method) {
		// Stored as given; nothing here checks that the text is one of the values listed for
		// getControlMethod.
		putString(context, "preference_control_method", method);
	}

	/**
	 * @return 0 all, 1 no icon, 2 only if disabled, 3 nothing.
	 */
	public static int getStatusBarNotification(final Context context) {
		// The value is stored as a string and parsed on each read, so stored text that is not a
		// number throws NumberFormatException.
		return Integer.parseInt(prefs(context).getString("preference_status_icon", "0"));
	}

	public static int getUnlockAttempts(final Context context) {
		// The "3" default gives three attempts; the value is parsed like the others and can throw
		// NumberFormatException in the same way.
		return Integer.parseInt(prefs(context).getString("preference_num_false_unlock_attempts", "3"));
	}

	/**
	 * @return the lockout after too many false attempts, in seconds.
	 */
	public static int getDeadlineTimeLockout(final Context context) {
		// The "60" default gives one minute.
		return Integer.parseInt(prefs(context).getString("preference_deadline_time_lockout", "60"));
	}

	public static boolean getAutoProtection(final Context context) {
		return prefs(context).getBoolean("preference_auto_protect", true);
	}

	public static boolean getAutoShowKeyboard(final Context context) {
		return prefs(context).getBoolean("preference_auto_show_keyboard", true);
	}

	public static boolean getShowNumericKeyboard(final Context context) {
		return prefs(context).getBoolean("preference_show_numeric_keyboard", true);
	}

	public static boolean getVibratePass(final Context context) {
		// Off unless the user turns it on, like the error messages below.
		return prefs(context).getBoolean("preference_vibrate_pass", false);
	}

	public static boolean getErrorMessagesEnabled(final Context context) {
		return prefs(context).getBoolean("preference_error_messages", false);
	}

	public static void setErrorMessagesEnabled(final Context context, final boolean enabled) {
		putBoolean(context, "preference_error_messages", enabled);
	}

	// --------------------------------------------------
	// ------------ Secret question / answer ------------
	// --------------------------------------------------

	/**
	 * @return the question, or null if none has been set.
	 */
	public static String getSecretQuestion(final Context context) {
		// Null until setSecretQuestion has been called.
		return prefs(context).getString("secret_question", null);
	}

	public static void setSecretQuestion(final Context context, final String question) {
		putString(context, "secret_question", question);
	}

	/**
	 * @return the SHA-1 hex hash of the answer, or null if none has been set.
	 */
	public static String getSecretAnswer(final Context context) {
		// The answer is stored already hashed, so the caller must hash it before passing it to
		// setSecretAnswer.
		return prefs(context).getString("secret_answer", null);
	}

	public static void setSecretAnswer(final Context context, final String answerHash) {
		putString(context, "secret_answer", answerHash);
	}

	// --------------------------------------------------
	// ------------------ State flags -------------------
	// --------------------------------------------------

	public static boolean isMainPassSet(final Context context) {
		return prefs(context).getBoolean("main_pass_set", false);
	}

	public static void setMainPassSet(final Context context) {
		// No setter here writes false, so once set the flag stays true unless the preferences are
		// cleared.
		putBoolean(context, "main_pass_set", true);
	}

	public static boolean isTutorialSuccessfullyFinished(final Context context) {
		return prefs(context).getBoolean("tutorial_finished", false);
	}

	public static void setTutorialSuccessfullyFinished(final Context context) {
		putBoolean(context, "tutorial_finished", true);
	}

	public static boolean getDisclaimerAccepted(final Context context) {
		return prefs(context).getBoolean("disclaimer_accepted", false);
	}

	public static void setDisclaimerAccepted(final Context context) {
		putBoolean(context, "disclaimer_accepted", true);
	}

	public static boolean getPurchasesInitialized(final Context context) {
		return prefs(context).getBoolean("purchases_initialized", false);
	}

	public static void setPurchasesInitialized(final Context context) {
		putBoolean(context, "purchases_initialized", true);
	}

	public static boolean getFirstUserStart(final Context context) {
		// The only state flag that can be set both ways; it defaults to false.
		return prefs(context).getBoolean("first_user_start", false);
	}

	public static void setFirstUserStart(final Context context, final boolean firstStart) {
		putBoolean(context, "first_user_start", firstStart);
	}

	// --------------------------------------------------
	// -------------------- Versions --------------------
	// --------------------------------------------------

	/**
	 * @return the installed version, "" on the first install.
	 */
	public static String getCurrVersion(final Context context) {
		return prefs(context).getString("curr_version", "");
	}

	public static void setCurrVersion(final Context context, final String version) {
		// Both version setters store the text as given; any comparison between current and old
		// versions is left to the caller.
		putString(context, "curr_version", version);
	}

	public static String getOldVersion(final Context context) {
		return prefs(context).getString("old_version", "");
	}

	public static void setOldVersion(final Context context, final String version) {
		putString(context, "old_version", version);
	}

	// --------------------------------------------------
	// ---------------------- Times ---------------------
	// --------------------------------------------------

	public static long getLastSystemTime(final Context context) {
		// Also 0 after storeLastTimes with store false, so 0 means either never stored or cleared.
		return prefs(context).getLong("last_system_time", 0);
	}

	public static long getLastElapsedTime(final Context context) {
		return prefs(context).getLong("last_elapsed_time", 0);
	}

	/**
	 * Stores the current wall-clock and elapsed times as one pair of this boot, or clears them.
	 */
	public static void storeLastTimes(final Context context, final boolean store) {
		// Both times go through one editor and one commit, so they are always written together.
		// elapsedRealtime counts from boot, which ties the wall-clock time to that boot's clock.
		// With store false both become 0.
		prefs(context).edit()
				.putLong("last_system_time", store ? System.currentTimeMillis() : 0)
				.putLong("last_elapsed_time", store ? SystemClock.elapsedRealtime() : 0)
				.commit();
	}
}
