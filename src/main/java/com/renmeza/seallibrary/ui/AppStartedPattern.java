/*
 * Shows a pattern lock screen in front of a launched app and leaves checking the pattern to a Seal
 * plugin connection. onCreate wires up the pattern view and connects SealPlugin, whose callbacks
 * store the latest state in shared fields and post UI changes through runOnUiThread. The pattern
 * listener sends patterns of three or more cells to the plugin through checkPass, and updateStage
 * switches the screen between normal entry, wrong entry and lockout. A lockout runs a one-second
 * CountDownTimer toward an elapsed-realtime deadline; onPause cancels it and onResume restarts it.
 */
package com.renmeza.seallibrary.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmeza.seal.library.Plugin;
import com.renmeza.seallibrary.R;
import com.renmeza.seallibrary.pattern.LinearLayoutWithDefaultTouchRecepient;
import com.renmeza.seallibrary.pattern.LockPatternUtils;
import com.renmeza.seallibrary.pattern.LockPatternView;
import com.renmeza.seallibrary.utils.Configuration;
import com.renmeza.seallibrary.utils.Utils;

import java.util.List;

public class AppStartedPattern extends Activity {
	// Vibrate for 200 milliseconds
	private static final int WRONG_PATTERN_VIBRATE_MS = 200;
	// After 2 seconds clear the pattern
	private static final int WRONG_PATTERN_CLEAR_TIMEOUT_MS = 2000;
	/**
	 * Set by each app update; picks which header text NeedToUnlock shows.
	 */
	private boolean mDisableControl = false;
	private boolean mInitialTry = false;
	/**
	 * Stays -1 until the plugin reports a count, and is reused when a too-short pattern is
	 * rejected here without asking the plugin.
	 */
	private int mTriesLeft = -1;
	private LockPatternUtils mLockPatternUtils;
	private TextView mHeaderTextView;
	private LockPatternView mLockPatternView;
	private TextView mFooterTextView;
	private CountDownTimer mCountdownTimer;
	SealPlugin sealPlugin = new SealPlugin();

	/**
	 * LockedOut disables pattern input, while both unlock stages re-enable it.
	 */
	private enum Stage {
		NeedToUnlock, NeedToUnlockWrong, LockedOut
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appstarted_pattern);
		mLockPatternUtils = new LockPatternUtils(this);
		mHeaderTextView = (TextView) findViewById(R.id.appstarted_pattern_headertext);
		mLockPatternView = (LockPatternView) findViewById(R.id.appstarted_pattern_lockpattern);
		mFooterTextView = (TextView) findViewById(R.id.appstarted_pattern_footertext);
		LinearLayoutWithDefaultTouchRecepient topLayout = (LinearLayoutWithDefaultTouchRecepient) findViewById(R.id.appstarted_pattern_toplayout);
		topLayout.setDefaultTouchRecepient(mLockPatternView);
		mLockPatternView.setTactileFeedbackEnabled(mLockPatternUtils.isTactileFeedbackEnabled());
		mLockPatternView.setInStealthMode(!mLockPatternUtils.isVisiblePatternEnabled());
		mLockPatternView.setOnPatternListener(mConfirmExistingLockPatternListener);
		// Connect once the views exist: Seal answers with the first update at once.
		sealPlugin.establishConnection(this, getIntent());
		// Clears whatever pattern is drawn after 2000 ms; starting a new stroke cancels the
		// pending clear.
		postClearPatternRunnable();
	}

	@Override
	protected void onResume() {
		super.onResume();
		long deadline = sealPlugin.getDeadline();
		// onPause cancels the countdown, so a lockout still in force has to be restarted here; one
		// that ended meanwhile finishes at once.
		if (deadline > 0 || !mLockPatternView.isEnabled()) {
			handleAttemptLockout(deadline);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mCountdownTimer != null) {
			mCountdownTimer.cancel();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// Consume the back key unless the plugin handled it
			if(!sealPlugin.onBackKey(this))
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private class SealPlugin extends Plugin {
		@Override
		public void onAppUpdate(final Drawable icon, final String label, final boolean initialtry, final int triesleft, final long deadline, boolean disable) {
			// The fields are written on the calling thread before the UI work is posted, so the
			// pattern listener sees the new tries count straight away.
			mInitialTry = initialtry;
			mTriesLeft = triesleft;
			mDisableControl = disable;
			AppStartedPattern.this.runOnUiThread(new Runnable() {
				public void run() {
					ImageView imgIcon = (ImageView) findViewById(R.id.appstarted_pattern_appicon);
					TextView txtLabel = (TextView) findViewById(R.id.appstarted_pattern_label);
					imgIcon.setImageDrawable(icon);
					txtLabel.setText(label);
					// Update state (timeout timer or normal entry)
					if (mCountdownTimer != null)
						mCountdownTimer.cancel();
					if (deadline > 0)
						handleAttemptLockout(deadline);
					else
						updateStage(Stage.NeedToUnlock, triesleft, initialtry);
				}
			});
		}

		@Override
		public void onPassSucceeded() {
			// Password correct, finish
			AppStartedPattern.this.finish();
		}

		@Override
		public void onPassFailed(final int triesleft, final long deadlinetime) {
			// Clearing the initial flag makes later footers show the remaining tries instead of
			// staying blank.
			mInitialTry = false;
			mTriesLeft = triesleft;
			// Vibrate pass fail
			if (Configuration.getVibratePass(AppStartedPattern.this)) {
				Vibrator v = (Vibrator) AppStartedPattern.this.getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(WRONG_PATTERN_VIBRATE_MS);
			}
			AppStartedPattern.this.runOnUiThread(new Runnable() {
				public void run() {
					// Zero tries left means lockout until deadlinetime; for example 2 shows the
					// wrong-pattern stage with the plural "2 tries" text.
					if (triesleft > 0) {
						updateStage(Stage.NeedToUnlockWrong, triesleft, false);
						postClearPatternRunnable();
					} else {
						handleAttemptLockout(deadlinetime);
					}
				}
			});

		}
	}

	private Runnable mClearPatternRunnable = new Runnable() {
		public void run() {
			mLockPatternView.clearPattern();
		}
	};

	/**
	 * In NeedToUnlock, the mInitialTry field, not the initialtry parameter, decides whether the
	 * footer is blank.
	 */
	private void updateStage(Stage stage, int triesleft, boolean initialtry) {
		switch (stage) {
		case LockedOut:
			mLockPatternView.clearPattern();
			mLockPatternView.setEnabled(false);
			break;
		case NeedToUnlock:
			if (!mDisableControl)
				mHeaderTextView.setText(R.string.appstarted_pattern_description);
			else
				mHeaderTextView.setText(R.string.appstarted_pattern_description_disable);
			if (mInitialTry)
				mFooterTextView.setText("");
			else {
				String text = "";
				// A count of 0 or less, such as the -1 passed after a lockout ends, leaves the
				// footer empty.
				if (triesleft > 0)
					text += getResources().getQuantityString(R.plurals.appstarted_plurals_tries, triesleft, triesleft);
				mFooterTextView.setText(text);
			}
			mLockPatternView.setEnabled(true);
			mLockPatternView.enableInput();
			break;
		case NeedToUnlockWrong:
			mHeaderTextView.setText(R.string.appstarted_pattern_wrong);
			String text = "";
			// On an initial try the text stays empty, but the forgot link may still be added
			// below, and the setText further down then replaces this blank.
			if (mInitialTry)
				mFooterTextView.setText("");
			else if (triesleft > 0)
				text += getResources().getQuantityString(R.plurals.appstarted_plurals_tries, triesleft, triesleft);
			// The forgot-pattern link appears only for the Seal app itself and only when a secret
			// question has been set.
			if (sealPlugin.isSealApp() && Configuration.getSecretQuestion(this) != null) {
				if (text.length() > 0)
					text += " - " + getString(R.string.appstarted_forgot_pattern);
				else
					text = getString(R.string.appstarted_forgot_pattern);
				// Forgot password button
				mFooterTextView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							Utils.showForgotPassDialog(AppStartedPattern.this, sealPlugin);
						} catch (ActivityNotFoundException e) {
							;
						}
					}
				});
				mFooterTextView.setTextSize(12);
			}
			mFooterTextView.setText(text);
			// The pattern stays drawn in the Wrong style until the delayed clear runs or the user
			// starts a new stroke.
			mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
			mLockPatternView.setEnabled(true);
			mLockPatternView.enableInput();
			break;
		default:
			break;
		}
	}

	private void postClearPatternRunnable() {
		// Removing the pending clear first keeps at most one clear queued and restarts its full
		// 2000 ms delay.
		mLockPatternView.removeCallbacks(mClearPatternRunnable);
		mLockPatternView.postDelayed(mClearPatternRunnable, WRONG_PATTERN_CLEAR_TIMEOUT_MS);
	}

	private void handleAttemptLockout(long elapsedRealtimeDeadline) {
		// Input is disabled and the pattern cleared before the countdown, so nothing can be
		// entered during the lockout.
		updateStage(Stage.LockedOut, -1, false);
		long elapsedRealtime = SystemClock.elapsedRealtime();
		// The length is the deadline minus the current elapsed realtime; a deadline 30000 ms ahead
		// ticks about once a second for 30 seconds.
		mCountdownTimer = new CountDownTimer(elapsedRealtimeDeadline - elapsedRealtime, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				mHeaderTextView.setText(R.string.appstarted_too_many_false_attemps);
				// Integer division truncates, so 29999 ms left shows as 29 seconds.
				int secondsCountdown = (int) (millisUntilFinished / 1000);
				String text = getString(R.string.appstarted_try_again_in) + " ";
				text += Utils.formatTimeNumber(AppStartedPattern.this, secondsCountdown);
				// Forgot password button
				if (sealPlugin.isSealApp() && Configuration.getSecretQuestion(AppStartedPattern.this) != null) {
					text += " - " + getString(R.string.appstarted_forgot_pattern);
					mFooterTextView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							try {
								Utils.showForgotPassDialog(AppStartedPattern.this, sealPlugin);
							} catch (ActivityNotFoundException e) {
								;
							}
						}
					});
					mFooterTextView.setTextSize(12);
				}
				mFooterTextView.setText(text);
			}

			@Override
			public void onFinish() {
				// Passing -1 keeps the tries text out of the footer, and the explicit blank also
				// removes any leftover countdown text.
				updateStage(Stage.NeedToUnlock, -1, true);
				mFooterTextView.setText("");
			}
		}.start();
	}

	// Listener to handle pattern inputs
	private LockPatternView.OnPatternListener mConfirmExistingLockPatternListener = new LockPatternView.OnPatternListener() {
		public void onPatternStart() {
			mLockPatternView.removeCallbacks(mClearPatternRunnable);
		}

		public void onPatternCleared() {
			mLockPatternView.removeCallbacks(mClearPatternRunnable);
		}

		public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {

		}

		public void onPatternDetected(List<LockPatternView.Cell> pattern) {
			// Patterns of fewer than three cells never reach the plugin, so they use no tries and
			// mTriesLeft stays the same.
			if (pattern.size() >= 3) {
				// Check password pattern
				sealPlugin.checkPass(LockPatternUtils.patternToString(pattern));
			} else {
				// Pattern too short
				updateStage(Stage.NeedToUnlockWrong, mTriesLeft, mInitialTry);
				postClearPatternRunnable();
			}
		}
	};
}
