/*
 * Opens ApplicationPreferences with the tutorial marked done and the service running. Entries are
 * then changed the way the framework would, and each change is checked in Configuration and, where
 * it applies, in the service's notification. Rescan is checked to protect an installed application
 * that holds a dangerous permission. The remaining entries are checked to open their screens.
 */
package com.renmeza.seallibrary.ui;

import static com.renmeza.seallibrary.SealTestSupport.app;
import static com.renmeza.seallibrary.SealTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.renmeza.seallibrary.R;
import com.renmeza.seallibrary.SealTestSupport;
import com.renmeza.seallibrary.backend.ServiceNotification;
import com.renmeza.seallibrary.utils.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	private ApplicationPreferences preferences;

	private Preference preference(String key) {
		return preferences.getPreferenceScreen().findPreference(key);
	}

	/**
	 * The preference screen's click handling does not run here, so a checkbox is toggled by hand
	 * before its click listener, if it has one, is called.
	 */
	private void click(String key) {
		Preference preference = preference(key);
		if (preference instanceof CheckBoxPreference) {
			((CheckBoxPreference) preference).setChecked(!((CheckBoxPreference) preference).isChecked());
		}
		if (preference.getOnPreferenceClickListener() != null) {
			preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		}
		idle();
	}

	/**
	 * This follows the framework's order: the change listener may refuse, and the value is stored
	 * only when it returns true or when there is no listener.
	 */
	private void choose(String key, String value) {
		ListPreference preference = (ListPreference) preference(key);
		if (preference.getOnPreferenceChangeListener() == null
				|| preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
			preference.setValue(value);
		}
		idle();
	}

	private static Notification notification() {
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up by its fixed id, so each assertion sees the version posted
		// last.
		return shadowOf(manager).getNotification(ServiceNotification.NOTIFICATION_ID);
	}

	@Test
	public void preferencesAreStoredAndReachTheServiceAndTheNotification() throws Exception {
		Configuration.setTutorialSuccessfullyFinished(app());
		SealTestSupport.startService();
		preferences = Robolectric.buildActivity(ApplicationPreferences.class).setup().get();

		// Overall control off: the service's notification shows it
		assertTrue(((CheckBoxPreference) preference("preference_overall_control")).isChecked());
		click("preference_overall_control");
		assertFalse(Configuration.getOverallControl(app()));
		// With overall control off, the notification icon becomes statusbar_off.
		assertEquals(R.drawable.statusbar_off, notification().icon);

		// The status bar style: no icon, then nothing at all
		choose("preference_status_icon", "1");
		// The list value "1" is stored as the int 1, and the notification stays with the empty
		// icon.
		assertEquals(1, Configuration.getStatusBarNotification(app()));
		assertEquals(R.drawable.statusbar_empty, notification().icon);
		choose("preference_status_icon", "3");
		assertEquals(0, notification().icon);

		choose("preference_num_false_unlock_attempts", "5");
		assertEquals(5, Configuration.getUnlockAttempts(app()));
		choose("preference_deadline_time_lockout", "300");
		assertEquals(300, Configuration.getDeadlineTimeLockout(app()));
		click("preference_auto_show_keyboard");
		assertFalse(Configuration.getAutoShowKeyboard(app()));
		click("preference_show_numeric_keyboard");
		assertFalse(Configuration.getShowNumericKeyboard(app()));
		click("preference_vibrate_pass");
		// Vibration starts off, so one click turns it on; the other checkboxes start on and one
		// click turns them off.
		assertTrue(Configuration.getVibratePass(app()));
		click("preference_auto_protect");
		assertFalse(Configuration.getAutoProtection(app()));

		// Rescan protects the dangerous applications it finds
		SealTestSupport.installApp("com.example.cleaner", "Cleaner", "android.permission.DELETE_PACKAGES");
		click("rescan_apps");
		assertEquals(preferences.getResources().getQuantityString(R.plurals.rescan_apps_plurals_message_found, 1, 1),
				ShadowToast.getTextOfLatestToast());
		assertEquals(1, app().queryAllApplications().size());
		assertTrue(app().queryAllApplications().get(0).getState());

		// The other entries open their screens
		String[][] screens = { { "change_main_pass", ChoosePass.class.getName() },
				{ "change_secret_question", SecretQuestion.class.getName() },
				{ "device_admin", DeviceAdmin.class.getName() },
				{ "preference_show_tutorial", "com.renmeza.seallibrary.tutorial.TutorialStart" } };
		for (String[] screen : screens) {
			click(screen[0]);
			// getNextStartedActivity consumes the start it returns, so each entry's start is read
			// in turn.
			Intent started = shadowOf(preferences).getNextStartedActivity();
			assertEquals(screen[1], started.getComponent().getClassName());
		}
	}
}
