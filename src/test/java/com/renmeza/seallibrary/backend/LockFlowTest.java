/*
 * Exercises the lock flow end to end inside Robolectric. Setup stores the configuration and secret
 * answer, installs a home activity and the mail package, starts and binds SealService, sets a main
 * pass and protects mail. Most tests then trigger a prompt, either by appending a launch line to
 * the file named by SEAL_LOGCAT_FILE or by calling the service's connector directly. They build
 * AppStartedPassword from the started intent and type passes into it. Checks go through the
 * activity's views, the started-activity queue and the service's database helper, and the service
 * is destroyed after each test.
 */
package com.renmeza.seallibrary.backend;

import static com.renmeza.seallibrary.SealTestSupport.app;
import static com.renmeza.seallibrary.SealTestSupport.hash;
import static com.renmeza.seallibrary.SealTestSupport.idle;
import static com.renmeza.seallibrary.SealTestSupport.nextStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renmeza.seal.library.IService;
import com.renmeza.seal.library.PluginParcelable;
import com.renmeza.seal.library.Protection;
import com.renmeza.seallibrary.R;
import com.renmeza.seallibrary.SealTestSupport;
import com.renmeza.seallibrary.Version;
import com.renmeza.seallibrary.ui.AppStartedPassword;
import com.renmeza.seallibrary.utils.Configuration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

/**
 * A protected application's start, seen in the log, leads to Seal's pass prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class LockFlowTest {

	private ServiceController<SealService> controller;
	private SealService service;
	private Intent mail;

	@Before
	public void protectMail() throws Exception {
		Configuration.setTutorialSuccessfullyFinished(app());
		Configuration.setOverallControl(app(), true);
		Configuration.setControlMethod(app(), "generic");
		Configuration.setSecretQuestion(app(), "Pet?");
		Configuration.setSecretAnswer(app(), hash("rex"));
		SealTestSupport.installHome();
		mail = SealTestSupport.installApp("com.example.mail", "Mail");
		controller = SealTestSupport.startService();
		service = controller.get();
		// The main pass goes through the bound connection. Its hint "a word" is what
		// malformedPluginCallsAreRefused reads back.
		app().setMainPass(true, false, hash("secret"), "a word");
		app().addNewApplications(Arrays.asList(mail), false, false, null, false);
		// Protection is keyed by the launch intent's filterHashCode, the same number the tests
		// below pass to the service.
		app().setApplicationsState(true, Arrays.asList(mail.filterHashCode()), true, false);
	}

	@After
	public void stopService() {
		controller.destroy();
	}

	private static void log(String line) throws Exception {
		// Appends one line. SEAL_LOGCAT_FILE must be set in the environment, since new File(null)
		// throws NullPointerException.
		FileWriter writer = new FileWriter(new File(System.getenv("SEAL_LOGCAT_FILE")), true);
		writer.write(line + "\n");
		writer.close();
	}

	private static AppStartedPassword enter(ActivityController<AppStartedPassword> prompt, String pass) {
		AppStartedPassword activity = prompt.get();
		((EditText) activity.findViewById(R.id.appstarted_password_password)).setText(pass);
		// The idle after the click lets the check's posted outcome reach the activity before the
		// caller inspects it.
		activity.findViewById(R.id.appstarted_password_buttonlaunch).performClick();
		idle();
		return activity;
	}

	private static String hint(AppStartedPassword activity) {
		return ((EditText) activity.findViewById(R.id.appstarted_password_password)).getHint().toString();
	}

	@Test
	public void launchLineLeadsToThePromptAndTheRightPasswordStartsTheApp() throws Exception {
		// A line with text after the window part still leads to a prompt for mail.
		log("createSurface Window{41b3c1f8 com.example.mail/com.example.mail.Main paused=false}: DRAW NOW PENDING");
		Intent prompt = nextStartedActivity();
		assertEquals(AppStartedPassword.class.getName(), prompt.getComponent().getClassName());

		ActivityController<AppStartedPassword> controller = Robolectric.buildActivity(AppStartedPassword.class, prompt).setup();
		idle();
		assertEquals("Mail", ((TextView) controller.get().findViewById(R.id.appstarted_password_label)).getText().toString());

		AppStartedPassword activity = enter(controller, "secret");
		assertTrue(activity.isFinishing());
		// The right pass finishes the prompt and starts mail's own activity.
		assertEquals(mail.getComponent(), nextStartedActivity().getComponent());
	}

	@Test
	public void wrongPasswordsCountDownAndThenLockOut() throws Exception {
		// Opens the prompt straight through the connector, with no log line, passing 0 as the last
		// argument.
		service.connector.showNewPassPrompt(mail, mail.filterHashCode(), 0);
		Intent prompt = nextStartedActivity();
		ActivityController<AppStartedPassword> controller = Robolectric.buildActivity(AppStartedPassword.class, prompt).setup();
		idle();

		// Each wrong pass lowers the remaining tries: 2, then 1, then a lockout. The service
		// reports the same count through the IService binder carried in the prompt's connection
		// extra.
		assertTrue(hint(enter(controller, "wrong")).contains("2 tries left"));
		PluginParcelable connection = prompt.getParcelableExtra("com.renmeza.seal.library.EXTRA_CONNECTION");
		assertEquals(2, IService.Stub.asInterface(connection.getIBinder()).getRemainingTries(connection.getIdentifier()));
		assertTrue(hint(enter(controller, "wrong")).contains("1 try left"));
		AppStartedPassword activity = enter(controller, "wrong");

		// The third wrong pass stores a deadline later than now and disables the launch button.
		assertTrue(service.databaseHelper.getDeadlineTime(mail.filterHashCode()) > SystemClock.elapsedRealtime());
		assertFalse(activity.findViewById(R.id.appstarted_password_buttonlaunch).isEnabled());
		assertEquals(activity.getString(R.string.appstarted_too_many_false_attemps),
				((TextView) activity.findViewById(R.id.appstarted_password_description)).getText().toString());
		// Even the right password is ignored until the deadline has passed
		service.connector.showNewPassPrompt(mail, mail.filterHashCode(), 0);
		nextStartedActivity();
		assertFalse(enter(controller, "secret").isFinishing());
		// The lockout ends by its alarm while the screen is away: back, the field takes input again
		controller.pause();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		// The scheduled alarm's saved intent is delivered to onStartCommand by hand, the way the
		// alarm would fire it.
		service.onStartCommand(shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent(), 0, 1);
		// The checks come after resume, so they see the state the screen takes on when it returns.
		controller.resume();
		idle();
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
				((EditText) activity.findViewById(R.id.appstarted_password_password)).getInputType());
		assertTrue(activity.findViewById(R.id.appstarted_password_buttonlaunch).isEnabled());
	}

	@Test
	public void backKeyWithoutConnectionGoesHome() {
		// Built without an intent, the prompt carries no connection extra.
		AppStartedPassword activity = Robolectric.buildActivity(AppStartedPassword.class).setup().get();
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void launchesAreNotCheckedDuringTheTutorial() throws Exception {
		// Clearing the flag on the service directly mimics an unfinished tutorial.
		service.tutorialFinished = false;
		log("createSurface Window{41b3c1f8 com.example.mail/com.example.mail.Main paused=false}");
		// A fixed 500 ms pause gives background work time to act on the line. The check passes
		// only if nothing was started in that time.
		Thread.sleep(500);
		idle();
		assertEquals(null, shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void sealsOwnPromptOffersTheSecretQuestion() throws Exception {
		// forceMainPass makes the app start a prompt for Seal itself, picked up here as the next
		// started activity.
		app().forceMainPass();
		ActivityController<AppStartedPassword> controller = Robolectric.buildActivity(AppStartedPassword.class,
				nextStartedActivity()).setup();
		idle();
		AppStartedPassword activity = enter(controller, "wrong");
		View forgot = activity.findViewById(R.id.appstarted_password_layoutforgot);
		// The forgot-pass row is visible after a wrong entry on Seal's own prompt.
		assertEquals(View.VISIBLE, forgot.getVisibility());

		forgot.performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.secret_question_answer)).setText("rex");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}

	/** The activity of another application that asks Seal for the pass. */
	public static class ProtectedActivity extends Activity {
	}

	@Test
	public void protectionRequestIsAnsweredAfterTheRightPass() throws Exception {
		ActivityController<ProtectedActivity> guarded = Robolectric.buildActivity(ProtectedActivity.class).setup();
		// The guarded activity's component is registered as an application before it asks for the
		// pass.
		app().addNewApplications(Arrays.asList(new Intent().setComponent(guarded.get().getComponentName())), false, false,
				null, false);
		// A one-element array lets the anonymous Protection set a flag the test can read, since a
		// captured local cannot be reassigned.
		final boolean[] correct = new boolean[1];
		new Protection() {
			public void onPassCorrect() {
				correct[0] = true;
			}

			public void onPassAborted() {
			}
		}.requestPass(guarded.get());
		idle();
		Intent request = shadowOf(app()).getNextStartedService();
		// Other started services are skipped until the pass request, which is then handed to
		// onStartCommand by hand.
		while (!SealService.ACTION_PASS_REQUEST.equals(request.getAction())) {
			request = shadowOf(app()).getNextStartedService();
		}
		service.onStartCommand(request, 0, 1);

		ActivityController<AppStartedPassword> controller = Robolectric.buildActivity(AppStartedPassword.class,
				nextStartedActivity()).setup();
		idle();
		assertFalse(correct[0]);
		enter(controller, "secret");
		// onPassCorrect runs only once the right pass is entered, not when the prompt opens.
		assertTrue(correct[0]);
	}

	@Test
	public void onlyANewStartOfTheAppIsChecked() throws Exception {
		String mailLine = "createSurface Window{41b3c1f8 com.example.mail/com.example.mail.Main paused=false}";
		log(mailLine);
		enter(Robolectric.buildActivity(AppStartedPassword.class, nextStartedActivity()).setup(), "secret");
		// Drained so the checks that follow see only starts caused by the lines below.
		SealTestSupport.clearStartedActivities();

		// Still the same application, an uninstalled one, then the home screen: no prompt
		log(mailLine);
		log("createSurface Window{41b3c1f9 com.example.ghost/com.example.ghost.Main paused=false}");
		Thread.sleep(500);
		idle();
		assertEquals(null, shadowOf(app()).getNextStartedActivity());
		log("createSurface Window{41b3c1fa com.example.home/com.example.home.Home paused=false}");
		// After the home screen the application's start is new again
		log(mailLine);
		assertEquals(AppStartedPassword.class.getName(), nextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void malformedPluginCallsAreRefused() throws Exception {
		service.connector.showNewPassPrompt(mail, mail.filterHashCode(), 0);
		PluginParcelable connection = nextStartedActivity().getParcelableExtra("com.renmeza.seal.library.EXTRA_CONNECTION");
		IService seal = IService.Stub.asInterface(connection.getIBinder());
		// Identifier 0 and one past the connection's own are both refused with RemoteException.
		for (int identifier : new int[] { 0, connection.getIdentifier() + 1 }) {
			try {
				seal.getHint(identifier);
				fail("identifier " + identifier + " accepted");
			} catch (RemoteException expected) {
			}
		}
		assertEquals("a word", seal.getHint(connection.getIdentifier()));
		// A wrong secret answer returns false rather than throwing, whereas a null pass throws
		// RemoteException.
		assertFalse(seal.checkSecretAnswer(connection.getIdentifier(), hash("cat")));
		try {
			seal.checkPass(connection.getIdentifier(), null);
			fail("null pass accepted");
		} catch (RemoteException expected) {
		}
	}
}
