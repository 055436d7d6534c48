/*
 * Drives Seal through a run inside the Robolectric sandbox, printing each screen's visible text,
 * buttons, hints, open dialog and toast, and saving numbered PNG screenshots. main hands its
 * arguments to the sandboxed test through a system property. start launches SealMain, walks the
 * screens with a SealTestSupport.Screens stack, and stops early when the tutorial or launch
 * argument is absent. click and show idle the main looper so that posted work finishes before a
 * screen is read.
 */
package com.renmeza.seallibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.renmeza.seallibrary.SealTestSupport.Screens;
import com.renmeza.seallibrary.ui.SealMain;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Arrays;

/**
 * Starts the app as a user would from the home screen, with Robolectric doing the system's part,
 * and prints what is on the screen; screenshots go to target/screens/. No test: it asserts nothing.
 *
 * Arguments (or the system property seal.start): none for a first start (the disclaimer); "tutorial PASS" walks the tutorial with that
 * main pass and shows the tabs; "tutorial PASS launch PACKAGE" then installs and protects the
 * package, writes its launch line to the logcat stand-in and shows Seal's prompt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	/**
	 * Every screen reached through next or launch is pushed here, so later calls find the activity
	 * that started it at the top.
	 */
	private final Screens screens = new Screens();
	/**
	 * Numbers screenshot files in the order the screens were shown.
	 */
	private int shots = 0;

	public static void main(String[] args) {
		// The run happens in Robolectric's sandbox, which loads this class anew: hand the arguments on
		// as a system property.
		if (args.length > 0) {
			System.setProperty("seal.start", String.join(" ", args));
		}
		for (Failure failure : JUnitCore.runClasses(Launcher.class).getFailures()) {
			System.err.println(failure.getTrace());
		}
		// Exits with status 0 even when the run failed, once the failures' traces have gone to
		// standard error; exiting also ends any threads still running.
		System.exit(0);
	}

	private String arg(String name) {
		// Example: with seal.start "tutorial 1234 launch com.example.mail", arg("launch") is
		// "com.example.mail" and arg("tutorial") is "1234". A missing name, or one given as the
		// last word, yields null.
		String[] args = System.getProperty("seal.start", "").trim().split("\\s+");
		int i = Arrays.asList(args).indexOf(name);
		return i >= 0 && i + 1 < args.length ? args[i + 1] : null;
	}

	@Test
	public void start() throws Exception {
		// The service is bound and a home activity installed before SealMain starts, so both exist
		// when its first screen appears.
		SealTestSupport.startService();
		SealTestSupport.installHome();
		SealMain main = screens.launch(SealMain.class, new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setClass(SealTestSupport.app(), SealMain.class));
		// Seal's task, as the activity manager reports it
		android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
		task.id = 1;
		task.topActivity = main.getComponentName();
		// The shadow activity manager now reports exactly one task, id 1, with SealMain on top.
		shadowOf((android.app.ActivityManager) main.getSystemService(Activity.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
		Activity tutorial = screens.next();
		show(tutorial);
		String pass = arg("tutorial");
		if (pass == null) {
			return;
		}

		System.out.println("> Accept");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		click(tutorial, R.id.tutorial_start_setup);
		click(screens.next(), R.id.tutorial_applist_next);
		click(screens.next(), R.id.tutorial_situationlist_finish);
		Activity choosePass = screens.next();
		show(choosePass);
		System.out.println("> Password " + pass + ", twice");
		((EditText) choosePass.findViewById(R.id.choose_pass_password)).setText(pass);
		((EditText) choosePass.findViewById(R.id.choose_pass_password_confirm)).setText(pass);
		click(choosePass, R.id.choose_pass_cancel);
		Activity question = screens.next();
		((android.widget.Spinner) question.findViewById(R.id.set_secret_question_spinner)).setSelection(1);
		System.out.println("> Secret question: " + ((android.widget.Spinner) question.findViewById(R.id.set_secret_question_spinner)).getSelectedItem() + " Answer: seal");
		((EditText) question.findViewById(R.id.setsecret_question_answer)).setText("seal");
		click(question, R.id.set_secret_question_cancel);
		click(screens.next(), R.id.device_admin_cancel);
		click(screens.next(), R.id.tutorial_pitfalls_finish);
		// top settles the stack first, so the finished tutorial screens are popped and the screen
		// they returned to is printed.
		show(screens.top());

		// The tabs' content, as TabHost would create it
		ShadowTabHost tabs = shadowOf(main.getTabHost());
		// Robolectric's TabHost shadow only records each tab's content intent, so each tab's
		// activity is built from that intent and printed on its own.
		for (String tag : new String[] { "tab_applications", "tab_situations" }) {
			ShadowTabHost.ShadowTabSpec spec = shadowOf(tabs.getSpecByTag(tag));
			System.out.println("[tab] " + spec.getIndicatorLabel());
			Intent content = spec.getContentAsIntent();
			@SuppressWarnings("unchecked")
			Class<Activity> tab = (Class<Activity>) Class.forName(content.getComponent().getClassName());
			show(Robolectric.buildActivity(tab, content).setup().get());
		}

		String pkg = arg("launch");
		if (pkg == null) {
			return;
		}
		// The package is installed, added to Seal's list and switched to protected before its
		// launch line is written, so the service already knows it when the line arrives.
		Intent launch = SealTestSupport.installApp(pkg, pkg);
		SealTestSupport.app().addNewApplications(Arrays.asList(launch), false, false, null, false);
		SealTestSupport.app().setApplicationsState(true, Arrays.asList(launch.filterHashCode()), true, false);
		String line = "createSurface Window{41b3c1f8 " + pkg + "/" + pkg + ".Main paused=false}";
		// Drains earlier starts so that nextStartedActivity returns the prompt this line causes.
		SealTestSupport.clearStartedActivities();
		System.out.println("> logcat: " + line);
		// Appends to the file named by SEAL_LOGCAT_FILE, or else to seal-logcat.log in TMPDIR,
		// falling back to /tmp.
		FileWriter log = new FileWriter(System.getenv().getOrDefault("SEAL_LOGCAT_FILE",
				System.getenv().getOrDefault("TMPDIR", "/tmp") + "/seal-logcat.log"), true);
		log.write(line + "\n");
		log.close();
		// Waits up to about five seconds for the started prompt's intent, then builds that
		// activity on the stack from it.
		Intent prompt = SealTestSupport.nextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<Activity> promptClass = (Class<Activity>) Class.forName(prompt.getComponent().getClassName());
		show(screens.launch(promptClass, prompt));
	}

	private void click(Activity activity, int id) {
		// The cast requires the id to name a Button. The label is printed before the click, and
		// the idle afterwards lets posted work finish before the next screen is read.
		Button button = (Button) activity.findViewById(id);
		System.out.println("> " + button.getText());
		button.performClick();
		SealTestSupport.idle();
	}

	/** Prints the visible texts of the activity and of a dialog over it, and saves a screenshot. */
	private void show(Activity activity) throws Exception {
		SealTestSupport.idle();
		System.out.println("== " + activity.getClass().getSimpleName());
		View root = activity.getWindow().getDecorView();
		print(root);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only the latest dialog is checked, and only while it is showing; its decor view then
		// replaces the activity's as the screenshot root.
		if (dialog != null && dialog.isShowing()) {
			System.out.println("-- dialog");
			root = dialog.getWindow().getDecorView();
			print(root);
		}
		if (org.robolectric.shadows.ShadowToast.getLatestToast() != null) {
			System.out.println("-- toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
			org.robolectric.shadows.ShadowToast.reset();
		}
		File dir = new File("target/screens");
		dir.mkdirs();
		// Example: the third screenshot, taken of SealMain, is saved as 03-SealMain.png.
		File file = new File(dir, String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
		// Bitmap.createBitmap rejects a zero width or height, so an unmeasured view still gets a 1
		// by 1 image.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("   (screenshot " + file + ")");
	}

	private static void print(View view) {
		// An invisible or gone view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			CharSequence hint = ((TextView) view).getHint();
			// Text wins over the hint. A Button, which is also a TextView, prints in brackets;
			// other text prints indented; an empty field shows its hint between underscores.
			if (text.length() > 0) {
				System.out.println((view instanceof Button ? "[" + text + "]" : "   " + text));
			} else if (hint != null && hint.length() > 0) {
				System.out.println("   _" + hint + "_");
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
