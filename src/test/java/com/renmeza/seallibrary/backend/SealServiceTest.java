/*
 * Tests SealService through AppServiceConn without the UI. Setup builds the service, registers its
 * binder for bindService, connects the application and idles the main looper so the connection is
 * live. The tests change applications, situations, passes and lockouts through the application's
 * calls or through broadcasts. They then read the results back from the service's database helper
 * and its in-memory apps map, including after a restart on the same database.
 */
package com.renmeza.seallibrary.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import com.renmeza.seallibrary.AppServiceConn;
import com.renmeza.seallibrary.SealTestSupport;
import com.renmeza.seallibrary.Version;
import com.renmeza.seallibrary.utils.Configuration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SealServiceTest {

	private AppServiceConn app;
	private ServiceController<SealService> controller;

	@Before
	public void bindService() {
		app = (AppServiceConn) RuntimeEnvironment.getApplication();
		controller = Robolectric.buildService(SealService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SealService.class),
				controller.get().onBind(null));
		app.newServiceConn();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The component makes the intent specific, and its filterHashCode serves as the application's
	 * key in every call below.
	 */
	static Intent launcher(String pkg) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(new ComponentName(pkg, pkg + ".Main"));
		return intent;
	}

	private boolean state(int hashCode) {
		// Scans all stored applications in turn. A hash that is not stored fails with
		// AssertionError rather than returning false.
		for (MutableAppData app : this.app.queryAllApplications()) {
			if (app.getIntentHashCode() == hashCode) {
				return app.getState();
			}
		}
		throw new AssertionError("not stored: " + hashCode);
	}

	@Test
	public void applicationsAndSituationsFollowEachOtherAndSurviveARestart() {
		Intent mail = launcher("com.example.mail");
		Intent chat = launcher("com.example.chat");
		// Chat is protected by hand, mail through a situation (as NewApplication does)
		assertEquals(1, app.addNewApplications(Arrays.asList(chat), false, false, null, false));
		app.setApplicationsState(true, Arrays.asList(chat.filterHashCode()), true, false);
		app.setMainPass(true, true, "7110eda4d09e062aa5e4a390b0a572ac0d2c0220", "digits");

		int situation = app.createNewSituation("Work");
		// Assigning mail to a situation stores it as an application too, which is why two
		// applications are listed afterwards.
		assertTrue(app.assignIntentsWithSituation(Arrays.asList(mail), Arrays.asList("Mail"), situation, false));
		assertEquals(2, app.queryAllApplications().size());
		// Situations come back as "id:name", for example "3:Work" when the id is 3.
		assertEquals(Arrays.asList(situation + ":Work"), app.queryAllSituations());
		assertEquals(Arrays.asList("Mail"), app.querySituationIntentLabels(situation));

		// Switching the situation toggles mail only. Chat, protected by hand, stays protected when
		// the situation is switched off.
		app.setSituationState(situation, true);
		assertTrue(state(mail.filterHashCode()));
		app.setSituationState(situation, false);
		assertFalse(state(mail.filterHashCode()));
		assertTrue(state(chat.filterHashCode()));
		app.setSituationState(situation, true);

		// Removing chat leaves only mail, which the restarted service must then find both in the
		// database and in its apps map.
		assertTrue(app.removeApplications(new ArrayList<Integer>(Arrays.asList(chat.filterHashCode()))));

		// A new service on the same database
		controller.destroy();
		SealService restarted = Robolectric.buildService(SealService.class).create().get();
		List<MutableAppData> apps = restarted.databaseHelper.queryAllApplications();
		assertEquals(1, apps.size());
		assertEquals(mail.filterHashCode(), apps.get(0).getIntentHashCode());
		assertTrue(apps.get(0).getState());
		assertTrue(restarted.apps.get(mail.filterHashCode()).getState());
		assertTrue(restarted.databaseHelper.getSituationState(situation));
		// The application uses the main pass, whose hash is SHA-1 of "1234"
		assertTrue(restarted.databaseHelper.checkPass(mail.filterHashCode(), "7110eda4d09e062aa5e4a390b0a572ac0d2c0220"));
		// Mail, through the main pass, and Seal's own entry, keyed by Version.getSealHashCode,
		// both accept that hash.
		assertTrue(restarted.databaseHelper.checkPass(Version.getSealHashCode(), "7110eda4d09e062aa5e4a390b0a572ac0d2c0220"));
		assertEquals("digits", restarted.databaseHelper.getApplicationPasswordHint(mail.filterHashCode()));
	}

	@Test
	public void applicationStaysActiveWhileOneOfItsSituationsIs() {
		Intent mail = launcher("com.example.mail");
		int work = app.createNewSituation("Work");
		int travel = app.createNewSituation("Travel");
		app.assignIntentsWithSituation(Arrays.asList(mail), Arrays.asList("Mail"), work, false);
		app.assignIntentsWithSituation(Arrays.asList(mail), Arrays.asList("Mail"), travel, false);
		app.setSituationState(work, true);
		app.setSituationState(travel, true);
		// With travel still on, switching work off keeps mail active; only turning off the last
		// active situation deactivates it.
		app.setSituationState(work, false);
		assertTrue(state(mail.filterHashCode()));
		app.setSituationState(travel, false);
		assertFalse(state(mail.filterHashCode()));
	}

	@Test
	public void lockoutEndsByAlarmAndShrinksByTheTimeTheDeviceWasOff() {
		SealService service = controller.get();
		Intent mail = launcher("com.example.mail");
		app.addNewApplications(Arrays.asList(mail), false, false, null, false);
		int hash = mail.filterHashCode();

		// Example: with elapsedRealtime at T, this call stores T + 60000, a one-minute lockout.
		// The later comparisons rely on elapsedRealtime not moving between the calls.
		service.databaseHelper.setDeadlineTime(hash, false, 0);
		long deadline = service.databaseHelper.getDeadlineTime(hash);
		assertEquals(SystemClock.elapsedRealtime() + 60000, deadline);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		Intent alarm = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
		// Delivering the alarm's saved intent clears the deadline to 0.
		service.onStartCommand(alarm, 0, 1);
		assertEquals(0, service.databaseHelper.getDeadlineTime(hash));

		// The first boot, ten seconds after the lockout was set: the lockout is ten seconds shorter
		Configuration.storeLastTimes(app, false);
		// storeLastTimes has just recorded the current time, and this call yields the same
		// deadline as the first one.
		service.databaseHelper.setDeadlineTime(hash, false, 0);
		long boot = Configuration.getLastSystemTime(app) + 10000;
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(app).getNextStartedService();
		while (!start.hasExtra(SealService.EXTRA_BOOT_TIME)) {
			start = shadowOf(app).getNextStartedService();
		}
		// Example: with the deadline at T + 60000, a boot time 10000 ms after the stored last
		// system time moves it to T + 50000.
		service.onStartCommand(start.putExtra(SealService.EXTRA_BOOT_TIME, boot), 0, 2);
		assertEquals(deadline - 10000, service.databaseHelper.getDeadlineTime(hash));
	}

	@Test
	public void installedTaskKillerIsProtectedAndUninstalledPackageRemoved() {
		// The package requests KILL_BACKGROUND_PROCESSES. After the package-added broadcast, Seal
		// stores it already protected.
		Intent killer = SealTestSupport.installApp("com.example.killer", "Killer", "android.permission.KILL_BACKGROUND_PROCESSES");
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.killer"))
				.putExtra(Intent.EXTRA_UID, 1));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(state(killer.filterHashCode()));

		Intent mail = launcher("com.example.mail");
		app.addNewApplications(Arrays.asList(mail), false, false, null, false);
		// With EXTRA_DATA_REMOVED false the entry is kept, so mail and the killer still make two;
		// with true, mail is removed.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.mail"))
				.putExtra(Intent.EXTRA_DATA_REMOVED, false));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, app.queryAllApplications().size());
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.mail"))
				.putExtra(Intent.EXTRA_DATA_REMOVED, true));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, app.queryAllApplications().size());
	}

	@Test
	public void settingsAndMainPassReachTheServiceAcrossGarbageCollectionAndReconnection() throws Exception {
		// The preference listener outlives a garbage collection
		System.gc();
		// The assertion reads the service's own field, so it passes only if the change travelled
		// from the preferences to the service.
		Configuration.setOverallControl(app, false);
		assertFalse(controller.get().overallControl);

		// A main pass set while the service is gone is set once it is connected again
		ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
		// The recorded connection is called by hand to mimic a disconnect and a reconnect, and the
		// same onBind binder is handed back.
		connection.onServiceDisconnected(null);
		app.setMainPass(true, true, SealTestSupport.hash("4321"), null);
		connection.onServiceConnected(null, controller.get().onBind(null));
		assertTrue(controller.get().databaseHelper.checkPass(Version.getSealHashCode(), SealTestSupport.hash("4321")));
	}
}
