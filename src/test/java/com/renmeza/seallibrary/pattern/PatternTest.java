/*
 * Covers the pattern lock end to end. A pattern drawn in the chooser, opened from ChoosePass for
 * Seal's own entry, becomes the main pass. A protected application launched through
 * ActivityStarting then asks for that pattern on AppStartedPattern. Wrong patterns are counted as
 * startup tries until the view locks out. The lockout ends only when the alarm the app scheduled
 * is delivered to SealService. After that, the right pattern resets the count and starts the
 * application.
 */
package com.renmeza.seallibrary.pattern;

import static com.renmeza.seallibrary.SealTestSupport.app;
import static com.renmeza.seallibrary.SealTestSupport.hash;
import static com.renmeza.seallibrary.SealTestSupport.idle;
import static com.renmeza.seallibrary.SealTestSupport.nextStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.renmeza.seallibrary.R;
import com.renmeza.seallibrary.SealTestSupport;
import com.renmeza.seallibrary.SealTestSupport.Screens;
import com.renmeza.seallibrary.Version;
import com.renmeza.seallibrary.backend.ActivityStarting;
import com.renmeza.seallibrary.backend.SealService;
import com.renmeza.seallibrary.ui.AppStartedPattern;
import com.renmeza.seallibrary.ui.ChoosePass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PatternTest {

	/** Draws through the cells (row, column pairs) with one stroke of the finger. */
	static void draw(View view, int... cells) {
		// The view is split into a 3 by 3 grid and each touch lands on a cell's centre. On a 300
		// by 300 view, cell (1, 2) gives x = (2 + 0.5) * 100 = 250 and y = 150.
		float cellWidth = view.getWidth() / 3f;
		float cellHeight = view.getHeight() / 3f;
		// One down time serves the whole stroke, and event times grow with the index so the events
		// stay ordered.
		long time = SystemClock.uptimeMillis();
		for (int i = 0; i < cells.length; i += 2) {
			// The first pair is the DOWN event and every later pair a MOVE. The cells array must
			// hold an even number of values, at least two.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(time, time + i, action, (cells[i + 1] + 0.5f) * cellWidth,
					(cells[i] + 0.5f) * cellHeight, 0));
		}
		// The stroke ends with UP at the last cell's centre, computed from column and row like the
		// other points.
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + cells.length, MotionEvent.ACTION_UP,
				(cells[cells.length - 1] + 0.5f) * cellWidth, (cells[cells.length - 2] + 0.5f) * cellHeight, 0));
		idle();
	}

	private static String header(Activity activity) {
		return ((TextView) activity.findViewById(R.id.headerText)).getText().toString();
	}

	@Test
	public void drawnPatternBecomesTheMainPassAndOpensAProtectedApp() throws Exception {
		SealService service = SealTestSupport.startService().get();
		Bundle bundle = new Bundle();
		bundle.putIntegerArrayList(ChoosePass.EXTRA_INTENT_ARRAYLIST, new ArrayList<Integer>(Arrays.asList(Version.getSealHashCode())));
		Screens screens = new Screens();
		Activity choosePass = screens.launch(ChoosePass.class,
				new Intent(app(), ChoosePass.class).putExtra(ChoosePass.EXTRA_BUNDLE_INTENT_LIST, bundle));
		choosePass.findViewById(R.id.choose_pass_button_pattern).performClick();
		Activity chooser = screens.next();
		View grid = chooser.findViewById(R.id.lockPattern);

		// Two cells are below the minimum length, so the too-short header shows and the continue
		// button stays disabled.
		draw(grid, 0, 0, 0, 1);
		assertEquals(chooser.getString(R.string.lockpattern_recording_incorrect_too_short), header(chooser));
		assertFalse(chooser.findViewById(R.id.footerRightButton).isEnabled());

		// An L: top row, then down the right column
		draw(grid, 0, 0, 0, 1, 0, 2, 1, 2);
		// The first L is recorded and continue moves to confirmation. A stroke ending on a
		// different cell gives the wrong header, and the same L confirms.
		chooser.findViewById(R.id.footerRightButton).performClick();
		draw(grid, 0, 0, 0, 1, 0, 2, 2, 2);
		assertEquals(chooser.getString(R.string.lockpattern_need_to_unlock_wrong), header(chooser));
		draw(grid, 0, 0, 0, 1, 0, 2, 1, 2);
		assertEquals(chooser.getString(R.string.lockpattern_pattern_confirmed_header), header(chooser));
		chooser.findViewById(R.id.footerRightButton).performClick();
		// settle runs until the chooser and ChoosePass have finished.
		screens.settle();
		assertTrue(choosePass.isFinishing());

		assertFalse(service.databaseHelper.getApplicationLockType(Version.getSealHashCode()));
		// The pattern is saved as the main pass in the same hashed form hash() produces for a
		// typed pass.
		assertTrue(service.databaseHelper.checkPass(Version.getSealHashCode(), hash("1236")));

		// A protected application asks for the same pattern
		Intent mail = SealTestSupport.installApp("com.example.mail", "Mail");
		app().addNewApplications(Arrays.asList(mail), false, false, null, false);
		// Setting the state to true protects mail, so activityStart must open the pattern prompt
		// instead of the application.
		app().setApplicationsState(true, Arrays.asList(mail.filterHashCode()), true, false);
		// With earlier starts cleared, nextStartedActivity returns the prompt.
		SealTestSupport.clearStartedActivities();
		ActivityStarting.activityStart(service, mail, 0, false);
		Intent prompt = nextStartedActivity();
		assertEquals(AppStartedPattern.class.getName(), prompt.getComponent().getClassName());
		ActivityController<AppStartedPattern> controller = Robolectric.buildActivity(AppStartedPattern.class, prompt).setup();
		AppStartedPattern pattern = controller.get();
		idle();
		View lock = pattern.findViewById(R.id.appstarted_pattern_lockpattern);

		// The bottom row is not the stored L. One try is counted and the prompt stays open.
		draw(lock, 2, 0, 2, 1, 2, 2);
		assertEquals(1, service.databaseHelper.getStartupTries(mail.filterHashCode(), false));
		assertFalse(pattern.isFinishing());
		// Locked out; the lockout ends by its alarm while the screen is away, and back it takes patterns
		draw(lock, 2, 0, 2, 1, 2, 2);
		draw(lock, 2, 0, 2, 1, 2, 2);
		// After the third wrong try the view is disabled.
		assertFalse(lock.isEnabled());
		controller.pause();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		// Robolectric fires no alarms, so the intent saved in the next scheduled alarm's
		// PendingIntent is passed to onStartCommand by hand.
		service.onStartCommand(shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent(), 0, 1);
		controller.resume();
		idle();
		assertTrue(lock.isEnabled());
		// The right L finishes the prompt, resets the tries to 0 and starts the mail component.
		draw(lock, 0, 0, 0, 1, 0, 2, 1, 2);
		assertTrue(pattern.isFinishing());
		assertEquals(0, service.databaseHelper.getStartupTries(mail.filterHashCode(), false));
		assertEquals(mail.getComponent(), nextStartedActivity().getComponent());
	}
}
