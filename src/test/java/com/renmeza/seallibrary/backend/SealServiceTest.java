package com.renmeza.seallibrary.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.renmeza.seallibrary.AppServiceConn;
import com.renmeza.seallibrary.Version;
import com.renmeza.seallibrary.backend.MutableAppData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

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

	static Intent launcher(String pkg) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(new ComponentName(pkg, pkg + ".Main"));
		return intent;
	}

	private boolean state(int hashCode) {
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
		assertTrue(app.assignIntentsWithSituation(Arrays.asList(mail), Arrays.asList("Mail"), situation, false));
		assertEquals(2, app.queryAllApplications().size());
		assertEquals(Arrays.asList(situation + ":Work"), app.queryAllSituations());
		assertEquals(Arrays.asList("Mail"), app.querySituationIntentLabels(situation));

		app.setSituationState(situation, true);
		assertTrue(state(mail.filterHashCode()));
		app.setSituationState(situation, false);
		assertFalse(state(mail.filterHashCode()));
		assertTrue(state(chat.filterHashCode()));
		app.setSituationState(situation, true);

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
		assertTrue(restarted.databaseHelper.checkPass(Version.getSealHashCode(), "7110eda4d09e062aa5e4a390b0a572ac0d2c0220"));
		assertEquals("digits", restarted.databaseHelper.getApplicationPasswordHint(mail.filterHashCode()));
	}
}
