/*
 * Reads two pattern switches from the default shared preferences, both on when unset, and turns a
 * drawn pattern into digit text so that patterns can be compared and hashed as strings.
 */
package com.renmeza.seallibrary.pattern;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.List;

/**
 * The pattern settings and the text form of a pattern, which is hashed like a password.
 */
public class LockPatternUtils {

	private final Context mContext;

	public LockPatternUtils(Context context) {
		mContext = context;
	}

	public boolean isTactileFeedbackEnabled() {
		return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("preference_pattern_tactile_feedback", true);
	}

	public boolean isVisiblePatternEnabled() {
		return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("preference_pattern_visible", true);
	}

	/**
	 * @return The cells' numbers 1 to 9 (row by row) in the order they were drawn, e.g. "1235".
	 */
	public static String patternToString(List<LockPatternView.Cell> pattern) {
		StringBuilder result = new StringBuilder(pattern.size());
		for (LockPatternView.Cell cell : pattern) {
			// Row-major numbering: row 1, column 2 gives 1*3+2+1 = 6. Each cell adds one digit, so
			// the text is as long as the pattern.
			result.append(cell.getRow() * 3 + cell.getColumn() + 1);
		}
		return result.toString();
	}
}
