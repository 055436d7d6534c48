/*
 * Plays the Locale host against the plugin. EditSituations is opened with an edit intent and keeps
 * its list hidden until the pass prompt, started through SealService, is answered. The
 * per-situation choices made there must survive a recreate, and saving returns a blurb and a
 * bundle. Firing that bundle at FireReceiver makes the app request a service start. Robolectric
 * only records started services, so each start is handed to the SealService instance from
 * startService() by hand before the situation states are checked.
 */
package com.renmeza.seallibrary.localeplugin;

import static com.renmeza.seallibrary.SealTestSupport.app;
import static com.renmeza.seallibrary.SealTestSupport.hash;
import static com.renmeza.seallibrary.SealTestSupport.idle;
import static com.renmeza.seallibrary.SealTestSupport.nextStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.renmeza.seallibrary.R;
import com.renmeza.seallibrary.SealTestSupport;
import com.renmeza.seallibrary.backend.SealService;
import com.renmeza.seallibrary.ui.AppStartedPassword;
import com.renmeza.seallibrary.utils.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LocalePluginTest {

	/**
	 * Kept so deliverServiceStart can call onStartCommand on the same instance the app runs
	 * against.
	 */
	private SealService service;

	/** Hands SealService the next start that the app asked for. */
	private void deliverServiceStart(String extra) {
		// Earlier recorded starts are skipped until one whose action equals the key or that
		// carries it as an extra, so callers may pass either an action or an extra name.
		Intent start = shadowOf(app()).getNextStartedService();
		while (!extra.equals(start.getAction()) && !start.hasExtra(extra)) {
			start = shadowOf(app()).getNextStartedService();
		}
		// Flags 0 and start id 1 stand in for a system start; idle then runs whatever work the
		// service posts.
		service.onStartCommand(start, 0, 1);
		idle();
	}

	private static void fire(Bundle bundle) {
		app().sendBroadcast(new Intent("com.soldevo.locale.intent.action.FIRE_SETTING").setClass(app(), FireReceiver.class)
				.putExtra("com.soldevo.locale.intent.extra.BUNDLE", bundle));
		idle();
	}

	@Test
	public void editedSituationStatesAreSwitchedWhenLocaleFires() throws Exception {
		Configuration.setTutorialSuccessfullyFinished(app());
		service = SealTestSupport.startService().get();
		// The main pass is numeric and stored as hash("1234"), which is the value the prompt must
		// match when "1234" is typed.
		app().setMainPass(true, true, hash("1234"), null);
		int work = app().createNewSituation("Work");
		int home = app().createNewSituation("Home");
		// Home starts on, so the later fire has to switch it off.
		app().setSituationState(home, true);

		// The host opens the setting: Seal's pass comes first
		ActivityController<EditSituations> controller = Robolectric.buildActivity(EditSituations.class,
				new Intent("com.soldevo.locale.intent.action.EDIT_SETTING")
						.putExtra("com.soldevo.locale.intent.extra.BREADCRUMB", "Locale > Situation")).setup();
		EditSituations edit = controller.get();
		idle();
		// The title is the host's breadcrumb with the plugin's own name appended after " > ".
		assertEquals("Locale > Situation > Seal situations", edit.getTitle().toString());
		ListView list = (ListView) edit.findViewById(R.id.locale_plugin_setting_list);
		// The list stays invisible until the pass is accepted.
		assertEquals(View.INVISIBLE, list.getVisibility());
		// The setting's layout is there once
		list.setId(View.NO_ID);
		assertNull(edit.findViewById(R.id.locale_plugin_setting_list));
		list.setId(R.id.locale_plugin_setting_list);
		deliverServiceStart(SealService.ACTION_PASS_REQUEST);
		AppStartedPassword prompt = Robolectric.buildActivity(AppStartedPassword.class, nextStartedActivity()).setup().get();
		idle();
		((EditText) prompt.findViewById(R.id.appstarted_password_password)).setText("1234");
		prompt.findViewById(R.id.appstarted_password_buttonlaunch).performClick();
		idle();
		assertEquals(View.VISIBLE, list.getVisibility());

		// Work on, Home off, then save
		assertEquals(2, list.getAdapter().getCount());
		// Item 1 is clicked twice, so its choice flips and flips back; only Work ends up changed
		// from its default in the saved setting.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		// The screen is turned before saving: the edits stay
		edit = controller.recreate().get();
		idle();
		shadowOf(edit).clickMenuItem(R.id.soldevo_locale_menu_save);
		assertTrue(edit.isFinishing());
		Intent result = shadowOf(edit).getResultIntent();
		// The blurb counts the situations the setting covers, two here.
		assertEquals("2 situations", result.getStringExtra("com.soldevo.locale.intent.extra.BLURB"));
		Bundle bundle = result.getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE");

		// Later the host fires the stored setting
		fire(bundle);
		// The states are read only after the receiver's service start has been delivered, because
		// that start is what carries the bundle to the service.
		deliverServiceStart(FireReceiver.EXTRA_LOCALE_BUNDLE);
		assertTrue(app().getSituationState(work));
		assertFalse(app().getSituationState(home));

		// A bundle without situations starts nothing
		fire(new Bundle());
		// An empty bundle requests no service start, and Work keeps the state set earlier.
		assertNull(shadowOf(app()).getNextStartedService());
		assertTrue(app().getSituationState(work));
	}
}
