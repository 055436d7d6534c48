/*
 * Checks how startup reacts when the version stored in Configuration differs from the installed
 * one, which the assertions show to be 1.5.1. It also checks two screens reached on failures: the
 * error reporter and the recovery screen. startAfterInstalling fakes an upgrade or downgrade and
 * returns whichever AlertDialog opened last.
 */
package com.renmeza.seallibrary.utils;

import static com.renmeza.seallibrary.SealTestSupport.app;
import static com.renmeza.seallibrary.SealTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.renmeza.seallibrary.R;
import com.renmeza.seallibrary.SealTestSupport;
import com.renmeza.seallibrary.Version;
import com.renmeza.seallibrary.backend.SealService;
import com.renmeza.seallibrary.ui.ErrorReporter;
import com.renmeza.seallibrary.ui.RecoveryScreen;
import com.renmeza.seallibrary.ui.SealMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class VersioningTest {

	private static AlertDialog startAfterInstalling(String storedVersion) {
		Configuration.setTutorialSuccessfullyFinished(app());
		// The stored version is written before the service and SealMain start, because the
		// comparison happens during that startup.
		Configuration.setCurrVersion(app(), storedVersion);
		SealTestSupport.startService();
		Robolectric.buildActivity(SealMain.class).setup();
		idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void updateShowsWhatsNewOnce() {
		AlertDialog dialog = startAfterInstalling("1.5.0");
		assertTrue(((TextView) dialog.findViewById(R.id.whatsnew_text)).getText().toString().startsWith("Seal 1.5.1\n"));
		// The version found before the update is kept as the old version.
		assertEquals("1.5.0", Configuration.getOldVersion(app()));
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		// Closing the dialog with its neutral button clears the first-start flag.
		assertFalse(Configuration.getFirstUserStart(app()));
	}

	@Test
	public void updateFoundFromTheMainMenuShowsWhatsNew() {
		SealMain main = Robolectric.buildActivity(SealMain.class).setup().get();
		Configuration.setCurrVersion(app(), "1.5.0");
		// Calling handleVersioning on an already started main screen with an older stored version
		// opens the what's-new dialog as well.
		Versioning.handleVersioning(main, null, true);
		assertTrue(ShadowAlertDialog.getLatestDialog().findViewById(R.id.whatsnew_text) != null);
	}

	@Test
	public void updateFromTheSecondVersionAlsoTakesTheFirstVersionsSteps() {
		SealService service = SealTestSupport.startService().get();
		Versioning.doBackgroundChanges(service, Version.VERSIONS[2], Version.VERSIONS[1]);
		// If the expected application was not stored, get gives null and the test fails on
		// getState.
		assertTrue(service.databaseHelper.queryAllApplicationsForBackend().get(1118854468).getState());
	}

	@Test
	public void olderInstallThanStoredShowsTheDowngradeWarning() {
		AlertDialog dialog = startAfterInstalling("2.0");
		// A stored version above the installed one gives the downgrade message, and the stored
		// version is set back to the installed 1.5.1.
		assertEquals(app().getString(R.string.downgrade_message), shadowOf(dialog).getMessage().toString());
		assertEquals("1.5.1", Configuration.getCurrVersion(app()));
	}

	@Test
	public void errorReporterMailsTheReport() {
		ErrorReporter reporter = Robolectric.buildActivity(ErrorReporter.class,
				new Intent().putExtra(ErrorReporter.EXTRA_REPORT, "trace")).setup().get();
		reporter.findViewById(R.id.error_reporter_send).performClick();
		// The send button starts a chooser whose EXTRA_INTENT carries the mail, with the report
		// text as its body.
		Intent chooser = shadowOf(reporter).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("trace", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(reporter.isFinishing());
	}

	@Test
	public void recoveryScreenWithoutItsUnlockOnlySwitchesErrorMessages() {
		RecoveryScreen recovery = Robolectric.buildActivity(RecoveryScreen.class).setup().get();
		// Without the unlock, the password part stays hidden, and the set-main-pass button starts
		// nothing.
		assertEquals(View.GONE, recovery.findViewById(R.id.recovery_screen_password_layout).getVisibility());
		recovery.findViewById(R.id.recovery_screen_set_main_pass).performClick();
		assertEquals(null, shadowOf(recovery).getNextStartedActivity());
		((CheckBox) recovery.findViewById(R.id.recovery_screen_enable_debug)).setChecked(true);
		// Checking the debug box turns error messages on in Configuration.
		assertTrue(Configuration.getErrorMessagesEnabled(app()));
	}
}
