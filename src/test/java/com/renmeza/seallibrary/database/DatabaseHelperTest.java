/*
 * Exercises DatabaseHelper directly against Robolectric's SQLite. Before each test a fresh helper
 * is opened with the mail launcher intent already stored, and it is closed after the test.
 * Applications are keyed by Intent.filterHashCode(), so lookups, passes, startup tries, situation
 * links and stored states are all asserted through that key. Each test covers one area: component
 * matching, main versus own passes, the startup-try counter, situation links and deletion, or
 * stored state with removal of uninstalled packages.
 */
package com.renmeza.seallibrary.database;

import static com.renmeza.seallibrary.SealTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import com.renmeza.seallibrary.Version;
import com.renmeza.seallibrary.backend.MutableAppData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

	private DatabaseHelper db;
	private Intent mail;
	private Intent chat;

	/**
	 * Each key is built with the same launcher action and category and differs only by component,
	 * so equal arguments give equal filterHashCode() keys in every test.
	 */
	private static Intent launcher(String pkg, String cls) {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(new ComponentName(pkg, cls));
	}

	@Before
	public void open() {
		db = new DatabaseHelper(app());
		mail = launcher("com.example.mail", "com.example.mail.Main");
		chat = launcher("com.example.chat", "com.example.chat.Main");
		// Every test starts with mail stored and chat absent, and assertions such as
		// queryAllApplications().size() == 1 depend on that.
		db.addNewApplications(Arrays.asList(mail), false, false, null, false);
	}

	@After
	public void close() {
		db.close();
	}

	@Test
	public void componentsMatchByPackageOrExactly() {
		// With false the argument is matched as a package name, and with true as an exact
		// package/class pair. So another class in the same package, or a bare package prefix,
		// returns 0.
		assertEquals(mail.filterHashCode(), db.isComponentProtected("com.example.mail", false));
		assertEquals(mail.filterHashCode(), db.isComponentProtected("com.example.mail/com.example.mail.Main", true));
		assertEquals(0, db.isComponentProtected("com.example.mail/com.example.mail.Compose", true));
		assertEquals(0, db.isComponentProtected("com.example", false));
		// Seal's own entries are stored but not listed
		assertEquals(Version.getSealHashCode(), db.isComponentProtected("com.renmeza.sealtrial", false));
		assertEquals(1, db.queryAllApplications().size());
		assertEquals(mail.getComponent(), db.getActivityIntent(mail.filterHashCode()).getComponent());
		// Chat was never added, so its key has no row and null comes back.
		assertNull(db.getActivityIntent(chat.filterHashCode()));
	}

	@Test
	public void passesAreTheMainOneUnlessAnOwnOneIsGiven() {
		// Setting a pass on Seal's own entry makes "main" with its hint the main pass.
		// updateApplicationsPassMain then applies it to the stored applications, which is why mail
		// opens with "main" and reports the same hint.
		db.setApplicationsPass(Arrays.asList(Version.getSealHashCode()), false, false, "main", "hint");
		db.updateApplicationsPassMain(false, false);
		// Chat is added with its own numeric pass "own", so the main pass does not open it.
		db.addNewApplications(Arrays.asList(chat), true, true, "own", false);
		assertTrue(db.checkPass(mail.filterHashCode(), "main"));
		assertFalse(db.getApplicationLockType(mail.filterHashCode()));
		assertEquals("hint", db.getApplicationPasswordHint(mail.filterHashCode()));
		assertTrue(db.checkPass(chat.filterHashCode(), "own"));
		assertFalse(db.checkPass(chat.filterHashCode(), "main"));
		assertTrue(db.isApplicationPassNumeric(chat.filterHashCode()));
		// The Locale entry keeps the magic number and takes the main pass
		db.setApplicationsPass(Arrays.asList(Version.getLocaleHashCode()), false, false, "42", null);
		assertTrue(db.checkPass(Version.getLocaleHashCode(), "main"));
		assertFalse(db.checkPass(Version.getLocaleHashCode(), "42"));
		// 12345 is not a stored key, so checkPass is false whatever pass is given.
		assertFalse(db.checkPass(12345, "main"));
	}

	@Test
	public void triesCountOnlyForStoredApplications() {
		// -1 marks an unknown key. For a stored application, true counts the attempt and returns
		// the new total (1, then 2), while false only reads it, so after the reset it reads 0.
		assertEquals(-1, db.getStartupTries(12345, true));
		assertEquals(1, db.getStartupTries(mail.filterHashCode(), true));
		assertEquals(2, db.getStartupTries(mail.filterHashCode(), true));
		db.resetStartupTries(mail.filterHashCode());
		assertEquals(0, db.getStartupTries(mail.filterHashCode(), false));
	}

	@Test
	public void situationsKeepOrDropTheirApplications() {
		int work = db.createNewSituation("Work");
		int home = db.createNewSituation("Home");
		// A situation with no linked applications yields null, not an empty list.
		assertNull(db.queryAllSituationIntents(work));
		db.assignIntentsWithSituation(Arrays.asList(mail, chat), Arrays.asList("Mail", "Chat"), work);
		db.assignIntentsWithSituation(Arrays.asList(chat), Arrays.asList("Chat"), home);
		assertEquals(Arrays.asList(mail.filterHashCode(), chat.filterHashCode()), db.queryAllSituationIntents(work));
		assertEquals(Arrays.asList("Work", "Home"), db.getAssignedSituations(chat.filterHashCode()));
		assertEquals(1, db.queryAllApplications().get(0).getAssignedCount());

		db.setApplicationsPass(Arrays.asList(mail.filterHashCode()), true, false, "x", null);
		// Chat is still linked to situations at this point, and unlinking it is refused.
		assertFalse(db.unlinkAppIfAllowed(chat.filterHashCode()));
		// With false, only the situation row goes. Chat keeps its link to Work, and the listing
		// shows the "id:name" form.
		db.deleteSituations(new ArrayList<Integer>(Arrays.asList(home)), false);
		assertEquals(Arrays.asList(work + ":Work"), db.queryAllSituations());
		assertEquals(Arrays.asList("Work"), db.getAssignedSituations(chat.filterHashCode()));

		// With true, the situation's linked applications are removed as well. The application list
		// empties and chat can now be unlinked.
		db.deleteSituations(new ArrayList<Integer>(Arrays.asList(work)), true);
		assertTrue(db.queryAllApplications().isEmpty());
		assertTrue(db.unlinkAppIfAllowed(chat.filterHashCode()));
	}

	@Test
	public void statesAndCountsAreStored() {
		android.util.SparseArray<MutableAppData> changes = new android.util.SparseArray<MutableAppData>();
		changes.put(mail.filterHashCode(), new MutableAppData(true, true, 2));
		db.setApplicationsState(changes);
		// queryAllApplicationsForBackend returns a SparseArray keyed by filterHashCode, so the
		// state, linked flag and active count written above come back unchanged.
		MutableAppData stored = db.queryAllApplicationsForBackend().get(mail.filterHashCode());
		assertTrue(stored.getState());
		assertTrue(stored.getLinked());
		assertEquals(2, stored.getActiveCount());
		// True means a row for the package was removed; the second call finds none.
		assertTrue(db.removeUninstalledApplication("com.example.mail"));
		assertFalse(db.removeUninstalledApplication("com.example.mail"));
	}
}
