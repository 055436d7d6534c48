/*
 * Runs a two-draw pattern setup as a small state machine. The LockPatternView listener reports
 * each finished draw, and onPatternDetected picks the next Stage from the current one. updateStage
 * then sets the header text, the footer buttons and the grid for that Stage. The first valid draw
 * is copied into mChosenPattern, and the confirming draw is compared with it through their
 * patternToString texts. The right button first moves to NeedToConfirm and, once the pattern is
 * confirmed, saves it through the application object (which must be an AppServiceConn) and
 * finishes.
 */
package com.renmeza.seallibrary.pattern;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renmeza.seallibrary.AppServiceConn;
import com.renmeza.seallibrary.Const;
import com.renmeza.seallibrary.R;
import com.renmeza.seallibrary.Version;
import com.renmeza.seallibrary.ui.ChoosePass;
import com.renmeza.seallibrary.utils.Utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user draw a new pattern and draw it again to confirm it. The confirmed pattern becomes
 * the pass of the applications in the given list (the main pass if Seal is the first), stored as
 * the SHA-1 hex hash of its text form like a password; the result code is then 1.
 */
public class ChooseLockPattern extends Activity {

	/**
	 * Stages run Introduction, then ChoiceTooShort or FirstChoiceValid, then NeedToConfirm, then
	 * ConfirmWrong or ChoiceConfirmed; Retry from any later stage returns to Introduction.
	 */
	private enum Stage { Introduction, ChoiceTooShort, FirstChoiceValid, NeedToConfirm, ConfirmWrong, ChoiceConfirmed }

	/**
	 * Hash codes of the applications that receive the new pass; only the first entry decides
	 * between the main pass and the per-application passes in savePattern.
	 */
	private ArrayList<Integer> mListHashCodes;
	private Stage mStage;
	/**
	 * Null until a first draw of at least Const.MIN_NUM_PASSWORD_CHARS cells is accepted, and
	 * cleared again by Retry.
	 */
	private List<LockPatternView.Cell> mChosenPattern;

	private TextView mHeaderText;
	private LockPatternView mLockPatternView;
	private Button mFooterLeftButton;
	private Button mFooterRightButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_lock_pattern);

		// The caller must supply this bundle, since getIntegerArrayList is called on it without a
		// null check.
		Bundle bundle = getIntent().getBundleExtra(ChoosePass.EXTRA_BUNDLE_INTENT_LIST);
		mListHashCodes = bundle.getIntegerArrayList(ChoosePass.EXTRA_INTENT_ARRAYLIST);

		mHeaderText = (TextView) findViewById(R.id.headerText);
		mLockPatternView = (LockPatternView) findViewById(R.id.lockPattern);
		mFooterLeftButton = (Button) findViewById(R.id.footerLeftButton);
		mFooterRightButton = (Button) findViewById(R.id.footerRightButton);
		((TextView) findViewById(R.id.footerText)).setText(R.string.lockpattern_recording_intro_footer);
		((LinearLayoutWithDefaultTouchRecepient) findViewById(R.id.topLayout)).setDefaultTouchRecepient(mLockPatternView);

		LockPatternUtils lockPatternUtils = new LockPatternUtils(this);
		mLockPatternView.setTactileFeedbackEnabled(lockPatternUtils.isTactileFeedbackEnabled());
		mLockPatternView.setOnPatternListener(mPatternListener);

		mFooterLeftButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Matches the labels set in updateStage: Cancel in the first two stages closes the
				// screen, while Retry elsewhere drops the first pattern so the next draw starts
				// over.
				if (mStage == Stage.Introduction || mStage == Stage.ChoiceTooShort) {
					finish();
				} else {
					mChosenPattern = null;
					updateStage(Stage.Introduction);
				}
			}
		});
		mFooterRightButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// updateStage enables this button only in FirstChoiceValid and ChoiceConfirmed, so
				// clicks in other stages never reach these branches.
				if (mStage == Stage.FirstChoiceValid) {
					updateStage(Stage.NeedToConfirm);
				} else if (mStage == Stage.ChoiceConfirmed) {
					// savePattern runs before setResult and finish, so the pass is handed to the
					// application object before the caller sees result 1.
					savePattern();
					setResult(1);
					finish();
				}
			}
		});

		updateStage(Stage.Introduction);
	}

	private final LockPatternView.OnPatternListener mPatternListener = new LockPatternView.OnPatternListener() {
		public void onPatternStart() {
			mHeaderText.setText(R.string.lockpattern_recording_inprogress);
		}

		public void onPatternCleared() {
		}

		public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
		}

		public void onPatternDetected(List<LockPatternView.Cell> pattern) {
			// In both confirm stages the draw is compared, not stored, so a wrong confirmation can
			// be retried without redrawing the first pattern; a chosen "1235" against a drawn
			// "1253" gives ConfirmWrong.
			if (mStage == Stage.NeedToConfirm || mStage == Stage.ConfirmWrong) {
				boolean same = LockPatternUtils.patternToString(pattern).equals(LockPatternUtils.patternToString(mChosenPattern));
				updateStage(same ? Stage.ChoiceConfirmed : Stage.ConfirmWrong);
			} else if (pattern.size() < Const.MIN_NUM_PASSWORD_CHARS) {
				updateStage(Stage.ChoiceTooShort);
			} else {
				// Keeps its own list, so the stored choice does not depend on the list the view
				// handed over.
				mChosenPattern = new ArrayList<LockPatternView.Cell>(pattern);
				updateStage(Stage.FirstChoiceValid);
			}
		}
	};

	private void updateStage(Stage stage) {
		mStage = stage;
		switch (stage) {
		case Introduction:
			mHeaderText.setText(R.string.lockpattern_recording_intro_header);
			break;
		case ChoiceTooShort:
			mHeaderText.setText(R.string.lockpattern_recording_incorrect_too_short);
			break;
		case FirstChoiceValid:
			mHeaderText.setText(R.string.lockpattern_pattern_entered_header);
			break;
		case NeedToConfirm:
			mHeaderText.setText(R.string.lockpattern_need_to_confirm);
			break;
		case ConfirmWrong:
			mHeaderText.setText(R.string.lockpattern_need_to_unlock_wrong);
			break;
		case ChoiceConfirmed:
			mHeaderText.setText(R.string.lockpattern_pattern_confirmed_header);
			break;
		}
		// Both wrong stages leave the draw on the grid shown in red, and the two accepted stages
		// keep the draw visible. Every other stage clears the grid.
		boolean wrong = stage == Stage.ChoiceTooShort || stage == Stage.ConfirmWrong;
		mFooterLeftButton.setText(stage == Stage.Introduction || stage == Stage.ChoiceTooShort
				? R.string.button_cancel : R.string.lockpattern_retry_button_text);
		mFooterRightButton.setText(stage == Stage.ChoiceConfirmed
				? R.string.lockpattern_confirm_button_text : R.string.lockpattern_continue_button_text);
		mFooterRightButton.setEnabled(stage == Stage.FirstChoiceValid || stage == Stage.ChoiceConfirmed);
		if (wrong) {
			mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
		} else if (stage != Stage.FirstChoiceValid && stage != Stage.ChoiceConfirmed) {
			mLockPatternView.clearPattern();
		}
		// Input is re-enabled on every stage change, so the grid always accepts the next draw.
		mLockPatternView.enableInput();
	}

	private void savePattern() {
		byte[] hash;
		try {
			// Hashes the digit text of the pattern, such as "1235", in the same way as a typed
			// password. The full digest is then hex-encoded by Utils.toHexString.
			hash = MessageDigest.getInstance("SHA-1").digest(LockPatternUtils.patternToString(mChosenPattern).getBytes());
		} catch (NoSuchAlgorithmException e) {
			return;
		}
		String hashHex = Utils.toHexString(hash, 0, hash.length);
		AppServiceConn appServiceConn = (AppServiceConn) getApplicationContext();
		if (mListHashCodes.get(0) == Version.getSealHashCode()) {
			appServiceConn.setMainPass(false, false, hashHex, null);
		} else {
			appServiceConn.setApplicationsPass(mListHashCodes, false, false, hashHex, null);
		}
	}
}
