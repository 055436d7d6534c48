/*
 * Walks the first start of SealMain with a running service. SealMain opens the tutorial, whose
 * disclaimer dialog either ends the app or lets setup continue. Setup runs through the app list,
 * situation list, pass choice, secret question, device admin and pitfalls screens. Each screen is
 * taken from Screens in launch order, so the clicks must follow that order. At the end the test
 * checks the stored main pass, the secret answer, the control method and the foreground
 * notification, and that a second SealMain goes straight to its tabs.
 */
package com.renmeza.seallibrary.tutorial;

import static com.renmeza.seallibrary.SealTestSupport.app;
import static com.renmeza.seallibrary.SealTestSupport.hash;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.renmeza.seallibrary.R;
import com.renmeza.seallibrary.SealTestSupport;
import com.renmeza.seallibrary.SealTestSupport.Screens;
import com.renmeza.seallibrary.Version;
import com.renmeza.seallibrary.backend.SealService;
import com.renmeza.seallibrary.ui.ChoosePass;
import com.renmeza.seallibrary.ui.DeviceAdmin;
import com.renmeza.seallibrary.ui.SealMain;
import com.renmeza.seallibrary.ui.SecretQuestion;
import com.renmeza.seallibrary.utils.Configuration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

	private SealService service;
	/**
	 * JUnit creates a new test instance for each test, so each test gets its own Screens and
	 * launches do not carry over between tests.
	 */
	private final Screens screens = new Screens();

	@Before
	public void startService() {
		// Started before each test so its database and foreground notification can be checked.
		service = SealTestSupport.startService().get();
	}

	private static AlertDialog dialog() {
		// This is the newest dialog shown anywhere, which right after the tutorial opens is the
		// disclaimer.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// idle runs what the click posted, so the next screen is recorded before screens.next() is
		// called.
		SealTestSupport.idle();
	}

	@Test
	public void decliningTheDisclaimerEndsTheApp() throws Exception {
		SealMain main = screens.launch(SealMain.class, new Intent(app(), SealMain.class));
		Activity start = screens.next();
		assertTrue(start instanceof TutorialStart);
		// Declining, then settling, lets the finish reach SealMain, and the accepted flag stays
		// false.
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		screens.settle();
		assertTrue(main.isFinishing());
		assertFalse(Configuration.getDisclaimerAccepted(app()));
	}

	@Test
	public void tutorialSetsTheMainPassAndEndsOnTheTabs() throws Exception {
		SealMain main = screens.launch(SealMain.class, new Intent(app(), SealMain.class));
		Activity start = screens.next();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		SealTestSupport.idle();
		assertTrue(Configuration.getDisclaimerAccepted(app()));

		click(start, R.id.tutorial_start_setup);
		click(screens.next(), R.id.tutorial_applist_next);
		click(screens.next(), R.id.tutorial_situationlist_finish);
		Activity choosePass = screens.next();
		assertTrue(choosePass instanceof ChoosePass);

		// Too short, then not confirmed, then good
		type(choosePass, R.id.choose_pass_password, "12");
		type(choosePass, R.id.choose_pass_password_confirm, "12");
		click(choosePass, R.id.choose_pass_cancel);
		assertEquals(choosePass.getString(R.string.appstarted_password_enter_three_characters), ShadowToast.getTextOfLatestToast());
		type(choosePass, R.id.choose_pass_password, "1234");
		// The confirmation differs in its last two digits, so the mismatch toast shows and no main
		// pass is stored.
		type(choosePass, R.id.choose_pass_password_confirm, "1243");
		click(choosePass, R.id.choose_pass_cancel);
		assertEquals(choosePass.getString(R.string.appstarted_password_passwords_not_equal), ShadowToast.getTextOfLatestToast());
		assertFalse(Configuration.isMainPassSet(app()));
		type(choosePass, R.id.choose_pass_password, "1234");
		type(choosePass, R.id.choose_pass_password_confirm, "1234");
		type(choosePass, R.id.choose_pass_password_hint, "four digits");
		click(choosePass, R.id.choose_pass_cancel);

		Activity question = screens.next();
		assertTrue(question instanceof SecretQuestion);
		((Spinner) question.findViewById(R.id.set_secret_question_spinner)).setSelection(1);
		type(question, R.id.setsecret_question_answer, "Rex");
		click(question, R.id.set_secret_question_cancel);

		Activity deviceAdmin = screens.next();
		assertTrue(deviceAdmin instanceof DeviceAdmin);
		click(deviceAdmin, R.id.device_admin_cancel);
		click(screens.next(), R.id.tutorial_pitfalls_finish);

		// After the pitfalls screen the flow returns to main, which stays open and shows the
		// finished toast.
		assertTrue(screens.top() == main);
		assertFalse(main.isFinishing());
		assertEquals(main.getString(R.string.seal_main_finished_tutorial), ShadowToast.getTextOfLatestToast());
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		assertTrue(Configuration.isTutorialSuccessfullyFinished(app()));
		// The control method ends as "generic" even though no screen here asks for one.
		assertEquals("generic", Configuration.getControlMethod(app()));
		assertTrue(service.databaseHelper.checkPass(Version.getSealHashCode(), hash("1234")));
		// "1234" is all digits, so the main pass is recorded as numeric.
		assertTrue(service.databaseHelper.isApplicationPassNumeric(Version.getSealHashCode()));
		assertEquals(hash("Rex"), Configuration.getSecretAnswer(app()));

		// A second start goes straight to the tabs
		SealMain second = new Screens().launch(SealMain.class, new Intent(app(), SealMain.class));
		assertNotNull(shadowOf(second.getTabHost()).getSpecByTag("tab_applications"));
		assertNotNull(shadowOf(second.getTabHost()).getSpecByTag("tab_situations"));
		assertEquals(null, shadowOf(second).getNextStartedActivityForResult());
	}
}
