/*
 * Drives the situations and applications tabs end to end under Robolectric, against a started
 * service and two installed apps, Mail and Chat. After each UI step it checks the stored data
 * through the app's query methods. The helpers share one pattern: act on a view, then call idle()
 * before asserting. Dialogs are always reached as the latest AlertDialog, so each one must be
 * handled before another opens. The single test is one long scenario in which every step relies on
 * the situations, protections and passwords the steps before it left behind, so its steps cannot
 * be reordered or split without rebuilding that state.
 */
package com.renmeza.seallibrary.ui;

import static com.renmeza.seallibrary.SealTestSupport.app;
import static com.renmeza.seallibrary.SealTestSupport.hash;
import static com.renmeza.seallibrary.SealTestSupport.idle;
import static com.renmeza.seallibrary.SealTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renmeza.seallibrary.R;
import com.renmeza.seallibrary.SealTestSupport;
import com.renmeza.seallibrary.SealTestSupport.Screens;
import com.renmeza.seallibrary.backend.MutableAppData;
import com.renmeza.seallibrary.backend.SealService;
import com.renmeza.seallibrary.utils.Configuration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {

	/**
	 * Kept from the started service so that password checks can read its databaseHelper directly.
	 */
	private SealService service;
	/**
	 * The intents of the two installed apps; their filterHashCode is the key that stored() and the
	 * assertions use to find each app's record.
	 */
	private Intent mail;
	private Intent chat;
	/**
	 * Launches the tabs; next() returns the screen that a click has just opened, and settle() is
	 * called after such a screen saves.
	 */
	private final Screens screens = new Screens();

	/**
	 * Runs before each test, which therefore starts with both apps installed, neither of them
	 * protected and no situation stored.
	 */
	@Before
	public void installed() {
		Configuration.setTutorialSuccessfullyFinished(app());
		service = SealTestSupport.startService().get();
		mail = SealTestSupport.installApp("com.example.mail", "Mail");
		chat = SealTestSupport.installApp("com.example.chat", "Chat");
	}

	/**
	 * Scans all stored applications for the one whose stored intent hash equals the intent's
	 * filterHashCode; returns null when the app is not stored, which the removal check relies on.
	 */
	private MutableAppData stored(Intent intent) {
		for (MutableAppData app : app().queryAllApplications()) {
			if (app.getIntentHashCode() == intent.filterHashCode()) {
				return app;
			}
		}
		return null;
	}

	/**
	 * Waits until the list has an adapter holding exactly count rows, so a caller expecting 2 rows
	 * never reads a list that is still loading or still shows an older count.
	 */
	private static ListView list(final Activity activity, int id, final int count) throws Exception {
		final ListView list = (ListView) activity.findViewById(id);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
		return list;
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** Picks an item of the context menu that a long click opens. */
	private static void menu(int item) {
		// Acts on the latest dialog, so it must follow the long click or menu item that opened it;
		// item is a position in that dialog's list.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(item);
		idle();
	}

	/** The row that the list shows at the position, once the screen has laid it out again. */
	private static View row(ListView list, int position) {
		// The relayout makes getChildAt return a row bound to the current data; getChildAt counts
		// visible children, so its position matches the adapter's only while the list is not
		// scrolled.
		list.requestLayout();
		idle();
		return list.getChildAt(position);
	}

	private static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void situationsAndApplicationsAreManagedFromTheTabs() throws Exception {
		TabSituations situations = screens.launch(TabSituations.class, new Intent(app(), TabSituations.class));

		// A situation with Chat; an empty name is refused
		click(situations, R.id.tab_situations_add);
		Activity newSituation = screens.next();
		// Two rows, because neither Mail nor Chat is protected yet.
		ListView apps = list(newSituation, R.id.new_situationApplications, 2);
		click(newSituation, R.id.new_situationAdd);
		assertEquals(newSituation.getString(R.string.new_situation_no_name), ShadowToast.getTextOfLatestToast());
		assertFalse(newSituation.isFinishing());
		((EditText) newSituation.findViewById(R.id.new_situationName)).setText("Work");
		apps.performItemClick(null, 0, 0);
		click(newSituation, R.id.new_situationAdd);
		screens.settle();
		// Situations come back as "id:name" strings, so the id is the text before the first colon;
		// for example, "7:Work" gives 7.
		int work = Integer.parseInt(app().queryAllSituations().get(0).split(":")[0]);
		assertEquals(Arrays.asList(work + ":Work"), app().queryAllSituations());
		assertEquals(Arrays.asList("Chat"), app().querySituationIntentLabels(work));

		// Switched on and off, its application follows
		ListView rows = list(situations, R.id.tab_situations_list, 1);
		// Each tap toggles the situation, and Chat's stored state follows it: on after the first
		// tap, off after the second.
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		assertTrue(stored(chat).getState());
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		assertFalse(stored(chat).getState());

		// Mail added by hand
		TabApplications applications = screens.launch(TabApplications.class, new Intent(app(), TabApplications.class));
		click(applications, R.id.tab_applications_add);
		Activity newApplication = screens.next();
		// Only the applications not protected yet are offered
		list(newApplication, R.id.new_application_applications, 1).performItemClick(null, 0, 0);
		click(newApplication, R.id.new_application_add);
		screens.settle();
		assertTrue(stored(mail).getState());
		// An app added by hand is protected at once but is not linked to any situation.
		assertFalse(stored(mail).getLinked());

		ListView appRows = list(applications, R.id.tab_applications_applications, 2);
		// Row order is not assumed: mailRow is 0 when the first item is Mail's record, else 1.
		int mailRow = ((MutableAppData) appRows.getAdapter().getItem(0)).getIntentHashCode() == mail.filterHashCode() ? 0 : 1;

		// A tap switches the application's protection
		appRows.getAdapter().getView(mailRow, null, appRows).performClick();
		assertFalse(stored(mail).getState());
		appRows.getAdapter().getView(mailRow, null, appRows).performClick();
		assertTrue(stored(mail).getState());

		// Details
		appRows.getAdapter().getView(mailRow, null, appRows).performLongClick();
		// Item 0 shows details; for Mail the text starts with the password label followed by the
		// main-pass label, because Mail still uses the main pass.
		menu(0);
		TextView info = (TextView) ShadowAlertDialog.getLatestDialog().findViewById(R.id.application_details_info);
		assertTrue(info.getText().toString().startsWith(applications.getString(R.string.application_details_info_password)
				+ " " + applications.getString(R.string.application_details_info_main)));

		// Automatic control needs a situation
		appRows.getAdapter().getView(mailRow, null, appRows).performLongClick();
		// Item 1 asks for automatic control, but Mail is in no situation, so linked stays false.
		menu(1);
		assertFalse(stored(mail).getLinked());

		// Its own pass
		appRows.getAdapter().getView(mailRow, null, appRows).performLongClick();
		menu(2);
		Activity choosePass = screens.next();
		((EditText) choosePass.findViewById(R.id.choose_pass_password)).setText("abcd");
		((EditText) choosePass.findViewById(R.id.choose_pass_password_confirm)).setText("abcd");
		click(choosePass, R.id.choose_pass_ok);
		screens.settle();
		// Item 2 and a confirmed pass leave the hash of abcd stored for Mail, and its pass no
		// longer counts as the main one.
		assertTrue(service.databaseHelper.checkPass(mail.filterHashCode(), hash("abcd")));
		assertFalse(service.databaseHelper.isApplicationPassMain(mail.filterHashCode()));

		// Another pass for Mail marked in select mode; afterwards its row opens the context menu again
		ListAdapter adapter = appRows.getAdapter();
		shadowOf(applications).clickMenuItem(Menu.FIRST + 1);
		waitFor(() -> appRows.getAdapter() != adapter);
		row(appRows, mailRow).performClick();
		// The same menu item, pressed again with Mail marked, opens a menu whose item 1 leads to
		// the pass screen.
		shadowOf(applications).clickMenuItem(Menu.FIRST + 1);
		menu(1);
		choosePass = screens.next();
		((EditText) choosePass.findViewById(R.id.choose_pass_password)).setText("wxyz");
		((EditText) choosePass.findViewById(R.id.choose_pass_password_confirm)).setText("wxyz");
		click(choosePass, R.id.choose_pass_ok);
		screens.settle();
		assertTrue(service.databaseHelper.checkPass(mail.filterHashCode(), hash("wxyz")));
		// performLongClick is retried until it returns true, that is, until the row handles long
		// clicks again; the menu this opens is then dismissed.
		waitFor(() -> row(appRows, mailRow).performLongClick());
		ShadowAlertDialog.getLatestDialog().dismiss();

		// Removal asks first
		appRows.getAdapter().getView(mailRow, null, appRows).performLongClick();
		menu(3);
		assertTrue(stored(mail) != null);
		confirm();
		assertNull(stored(mail));

		// The situation renamed and given Mail, then removed with its applications
		app().addNewApplications(Arrays.asList(mail), false, false, null, false);
		int home = app().createNewSituation("Home");
		app().sendBroadcast(new Intent(SealService.BROADCAST_UI_UPDATE));
		rows = list(situations, R.id.tab_situations_list, 2);
		// The listener is called directly on row 0, which is Work, as the name shown on the edit
		// screen confirms.
		rows.getOnItemLongClickListener().onItemLongClick(rows, row(rows, 0), 0, 0);
		// The rows are refreshed and drawn while the menu is open; then saved while the applications
		// still load: nothing is lost
		app().sendBroadcast(new Intent(SealService.BROADCAST_UI_UPDATE));
		idle();
		rows.getAdapter().getView(1, null, rows);
		// The serial executor runs one task at a time, so any AsyncTask queued after this one
		// waits until the latch is counted down.
		CountDownLatch loading = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				loading.await();
			} catch (InterruptedException e) {
			}
		});
		menu(0);
		Activity edit = screens.next();
		assertEquals("Work", ((EditText) edit.findViewById(R.id.new_situationName)).getText().toString());
		click(edit, R.id.new_situationAdd);
		// The save made while the executor is blocked does not close the screen.
		assertFalse(edit.isFinishing());
		loading.countDown();
		// Home is deleted so that only the edited situation is left for the checks below.
		app().deleteSituations(new ArrayList<Integer>(Arrays.asList(home)), false);
		((EditText) edit.findViewById(R.id.new_situationName)).setText("Office");
		// Position 1 is Mail; Chat stays selected from before, which gives both labels below.
		list(edit, R.id.new_situationApplications, 2).performItemClick(null, 1, 1);
		click(edit, R.id.new_situationAdd);
		screens.settle();
		assertEquals(Arrays.asList(work + ":Office"), app().queryAllSituations());
		assertEquals(Arrays.asList("Chat", "Mail"), app().querySituationIntentLabels(work));

		// Removal chosen in select mode but declined: the row shows its state again
		shadowOf(situations).clickMenuItem(Menu.FIRST + 1);
		// In select mode a tap marks row 0, so the row's mark view becomes visible.
		rows.performItemClick(row(rows, 0), 0, 0);
		assertEquals(View.VISIBLE, row(rows, 0).findViewById(R.id.tab_situations_row_mark).getVisibility());
		shadowOf(situations).clickMenuItem(Menu.FIRST + 1);
		// Item 0 of the select-mode menu is removal; declining it must bring back the row's state
		// view.
		menu(0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(View.VISIBLE, row(rows, 0).findViewById(R.id.tab_situations_row_state).getVisibility());

		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getAdapter().getView(0, null, rows), 0, 0);
		menu(2);
		// Two confirmations follow the removal choice; after both, neither a situation nor an
		// application is left.
		confirm();
		confirm();
		assertTrue(app().queryAllSituations().isEmpty());
		assertTrue(app().queryAllApplications().isEmpty());
	}
}
