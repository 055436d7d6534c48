/*
 * Persists Seal's protection settings in three SQLite tables. applications holds one row per hash
 * with its pass settings and runtime state, situations holds the situations, and assignments links
 * hashes to situations. Most methods look an application up by hash and read or write a single
 * column, with a chosen answer when no row exists. Applications with main_pass set keep no pass of
 * their own, so checkPass and getApplicationPasswordHint read Seal's row instead. Lockout
 * deadlines are elapsedRealtime values; each is set together with an alarm to SealService and
 * shifted by updateAllDeadlineTimes after a reboot.
 */
package com.renmeza.seallibrary.database;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;
import android.util.SparseArray;

import com.renmeza.seallibrary.Const;
import com.renmeza.seallibrary.Version;
import com.renmeza.seallibrary.backend.MutableAppData;
import com.renmeza.seallibrary.backend.SealService;
import com.renmeza.seallibrary.backend.StaticActivities;
import com.renmeza.seallibrary.utils.Configuration;
import com.renmeza.seallibrary.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Seal's store: the protected applications with their passes, the situations and which
 * applications are assigned to which situation.<br><br>
 *
 * Applications are keyed by the filter hash code of their intent. Seal's own entries (Seal
 * itself, whose pass is the main pass, the uninstaller and the Locale plug-in) are created with
 * the database and are left out of the application lists.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "seal.db";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_APPS = "applications";
	private static final String TABLE_SITUATIONS = "situations";
	private static final String TABLE_ASSIGNMENTS = "assignments";

	/**
	 * Carries the application's hash in the lockout alarm, so the alarm tells SealService whose
	 * deadline it is.
	 */
	private static final String EXTRA_ALARM_INTENT_HASHCODE = "com.renmeza.seal.database.EXTRA_ALARM_INTENT_HASHCODE";

	/**
	 * Index i of this array pairs with index i of the identifiers in onCreate, so both must keep
	 * the same order.
	 */
	private static final int[] OWN_HASH_CODES = { Version.getSealHashCode(), StaticActivities.HASH_CODE_UNINSTALLER,
			Version.getLocaleHashCode() };

	/**
	 * Needed by setDeadlineTime for the alarm and the lockout configuration.
	 */
	private final Context mContext;

	public DatabaseHelper(final Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		// hash is UNIQUE, which is what makes the CONFLICT_IGNORE inserts skip stored
		// applications. The table declares no key, so its implicit rowid gives the insertion order
		// the queries sort by. password 1 means a password and 0 a pattern, main_pass 1 means pass
		// and hint are read from Seal's row, and deadline 0 means no lockout.
		db.execSQL("CREATE TABLE " + TABLE_APPS + " (hash INTEGER NOT NULL UNIQUE, intent TEXT NOT NULL, "
				+ "password INTEGER NOT NULL DEFAULT 1, numeric INTEGER NOT NULL DEFAULT 0, main_pass INTEGER NOT NULL DEFAULT 1, "
				+ "pass TEXT, hint TEXT, state INTEGER NOT NULL DEFAULT 0, linked INTEGER NOT NULL DEFAULT 0, "
				+ "active_count INTEGER NOT NULL DEFAULT 0, tries INTEGER NOT NULL DEFAULT 0, deadline INTEGER NOT NULL DEFAULT 0)");
		// AUTOINCREMENT keeps a deleted situation's id from being reused for a new one.
		db.execSQL("CREATE TABLE " + TABLE_SITUATIONS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, label TEXT NOT NULL, "
				+ "active INTEGER NOT NULL DEFAULT 0)");
		// The composite key lets each application appear in a situation only once; label is a
		// display copy read by querySituationIntentLabels.
		db.execSQL("CREATE TABLE " + TABLE_ASSIGNMENTS + " (hash INTEGER NOT NULL, situation INTEGER NOT NULL, label TEXT, "
				+ "PRIMARY KEY (hash, situation))");

		// Seal's own entries; Seal's pass is the main pass
		String[] identifiers = { Version.getSealIntent(), StaticActivities.IDENT_UNINSTALLER, Version.getLocaleIntent() };
		// Own entries get main_pass 0, so checkPass reads their own pass column. That column
		// starts NULL, so checkPass returns false for them until a pass is stored. The other
		// columns take their defaults, such as a non-numeric password.
		for (int i = 0; i < OWN_HASH_CODES.length; i++) {
			ContentValues values = new ContentValues();
			values.put("hash", OWN_HASH_CODES[i]);
			values.put("intent", identifiers[i]);
			values.put("main_pass", 0);
			db.insert(TABLE_APPS, null, values);
		}
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		// Only one version so far
	}

	/**
	 * Selection arguments bind as text; the INTEGER affinity of the hash, situation and _id
	 * columns makes SQLite compare them numerically.
	 */
	private static String[] args(final Object... values) {
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = String.valueOf(values[i]);
		}
		return result;
	}

	private static boolean isOwnEntry(final int hashCode) {
		for (int own : OWN_HASH_CODES) {
			if (own == hashCode) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return A cursor positioned on the application's row with the given columns, or null if the
	 * application is not stored.
	 */
	private Cursor queryApplication(final int hashCode, final String... columns) {
		// hash is unique, so at most one row matches; the caller must close a non-null cursor,
		// while an empty one is closed here.
		Cursor cursor = getReadableDatabase().query(TABLE_APPS, columns, "hash = ?", args(hashCode), null, null, null);
		if (cursor.moveToFirst()) {
			return cursor;
		}
		cursor.close();
		return null;
	}

	private String queryApplicationString(final int hashCode, final String column) {
		Cursor cursor = queryApplication(hashCode, column);
		if (cursor == null) {
			return null;
		}
		String result = cursor.getString(0);
		cursor.close();
		return result;
	}

	/**
	 * notStored lets each getter pick its own answer for an unknown hash, such as -1 for tries or
	 * 1 (password) for the lock type.
	 */
	private long queryApplicationLong(final int hashCode, final String column, final long notStored) {
		Cursor cursor = queryApplication(hashCode, column);
		if (cursor == null) {
			return notStored;
		}
		long result = cursor.getLong(0);
		cursor.close();
		return result;
	}

	private void updateApplication(final int hashCode, final ContentValues values) {
		// An unknown hash updates no row and raises no error.
		getWritableDatabase().update(TABLE_APPS, values, "hash = ?", args(hashCode));
	}

	// --------------------------------------------------
	// ------------------ Applications ------------------
	// --------------------------------------------------

	private MutableAppData readAppData(final Cursor cursor) {
		// Column indices follow the SELECT in queryAppData: 0 hash, 1 intent, 2 state, 3 linked, 4
		// active_count and 5 the assignment count; column 5 is passed before column 4.
		return new MutableAppData(cursor.getString(1), cursor.getInt(0), cursor.getInt(2) == 1, cursor.getInt(3) == 1,
				cursor.getInt(5), cursor.getInt(4));
	}

	private Cursor queryAppData() {
		// The subquery counts each application's situation assignments in the same pass; ordering
		// by rowid returns the applications in insertion order.
		return getReadableDatabase().rawQuery("SELECT a.hash, a.intent, a.state, a.linked, a.active_count, "
				+ "(SELECT COUNT(*) FROM " + TABLE_ASSIGNMENTS + " s WHERE s.hash = a.hash) FROM " + TABLE_APPS
				+ " a ORDER BY a.rowid", null);
	}

	/**
	 * @return All applications, Seal's own entries included, keyed by their hash code.
	 */
	public SparseArray<MutableAppData> queryAllApplicationsForBackend() {
		SparseArray<MutableAppData> result = new SparseArray<MutableAppData>();
		Cursor cursor = queryAppData();
		while (cursor.moveToNext()) {
			// hash is unique, so no entry is overwritten.
			result.put(cursor.getInt(0), readAppData(cursor));
		}
		cursor.close();
		return result;
	}

	/**
	 * @return The applications the user protects, in the order they were added.
	 */
	public List<MutableAppData> queryAllApplications() {
		List<MutableAppData> result = new ArrayList<MutableAppData>();
		Cursor cursor = queryAppData();
		while (cursor.moveToNext()) {
			if (!isOwnEntry(cursor.getInt(0))) {
				result.add(readAppData(cursor));
			}
		}
		cursor.close();
		return result;
	}

	/**
	 * Stores the applications of the intents that are not stored yet. Without an own pass they use
	 * the main pass and its lock type.
	 *
	 * @return The number of applications added.
	 */
	public int addNewApplications(@SuppressWarnings("rawtypes") final List listIntents, final boolean lockType,
			final boolean numeric, final String passHash, final boolean linked) {
		int added = 0;
		// A null passHash selects the main pass. The lock type copied from Seal's row is what
		// updateApplicationsPassMain later keeps in step, and the null pass is stored as NULL.
		boolean mainPass = passHash == null;
		boolean password = mainPass ? getApplicationLockType(Version.getSealHashCode()) : lockType;
		boolean numericPass = mainPass ? isApplicationPassNumeric(Version.getSealHashCode()) : numeric;

		SQLiteDatabase db = getWritableDatabase();
		for (Object item : listIntents) {
			// Each element must be an Intent, or the cast throws ClassCastException.
			Intent intent = (Intent) item;
			ContentValues values = new ContentValues();
			values.put("hash", intent.filterHashCode());
			values.put("intent", Utils.createIdentifierFromIntent(intent));
			values.put("password", password ? 1 : 0);
			values.put("numeric", numericPass ? 1 : 0);
			values.put("main_pass", mainPass ? 1 : 0);
			values.put("pass", passHash);
			values.put("linked", linked ? 1 : 0);
			// insertWithOnConflict returns -1 when the hash is already stored, so only new rows
			// count: three intents, one of them already stored, give 2.
			if (db.insertWithOnConflict(TABLE_APPS, null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1) {
				added++;
			}
		}
		return added;
	}

	public boolean removeApplications(final List<Integer> listHashCodes) {
		SQLiteDatabase db = getWritableDatabase();
		for (int hashCode : listHashCodes) {
			db.delete(TABLE_APPS, "hash = ?", args(hashCode));
			// Assignments are deleted too, so no situation keeps a hash whose application is gone;
			// the result is always true.
			db.delete(TABLE_ASSIGNMENTS, "hash = ?", args(hashCode));
		}
		return true;
	}

	/**
	 * Removes every application of the uninstalled package.
	 *
	 * @return true if one was stored.
	 */
	public boolean removeUninstalledApplication(final String packageName) {
		List<Integer> listHashCodes = new ArrayList<Integer>();
		// Searching queryAllApplications means Seal's own entries are never removed this way;
		// applications whose intent has no component are skipped.
		for (MutableAppData app : queryAllApplications()) {
			ComponentName component = app.getIntent().getComponent();
			if (component != null && component.getPackageName().equals(packageName)) {
				listHashCodes.add(app.getIntentHashCode());
			}
		}
		// The && skips the delete when nothing matched.
		return !listHashCodes.isEmpty() && removeApplications(listHashCodes);
	}

	/**
	 * Gives the applications their own pass.
	 */
	public void setApplicationsPass(@SuppressWarnings("rawtypes") final List listHashCodes, final boolean lockType,
			final boolean numeric, final String passHash, final String hint) {
		// One ContentValues is built once and applied to every hash; each list element must be an
		// Integer.
		ContentValues values = new ContentValues();
		values.put("password", lockType ? 1 : 0);
		values.put("numeric", numeric ? 1 : 0);
		values.put("main_pass", 0);
		values.put("pass", passHash);
		values.put("hint", hint);
		for (Object hashCode : listHashCodes) {
			updateApplication((Integer) hashCode, values);
		}
	}

	/**
	 * Gives all applications that use the main pass its lock type.
	 */
	public void updateApplicationsPassMain(final boolean lockType, final boolean numeric) {
		ContentValues values = new ContentValues();
		values.put("password", lockType ? 1 : 0);
		values.put("numeric", numeric ? 1 : 0);
		// Seal's own row has main_pass 0, so this update does not change it.
		getWritableDatabase().update(TABLE_APPS, values, "main_pass = 1", null);
	}

	/**
	 * Stores the state, the linked flag and the number of active situations of each application.
	 */
	public boolean setApplicationsState(final SparseArray<MutableAppData> changes) {
		// Keys are hash codes; a key without a stored row changes nothing, and the result is
		// always true.
		for (int i = 0; i < changes.size(); i++) {
			MutableAppData appData = changes.valueAt(i);
			ContentValues values = new ContentValues();
			values.put("state", appData.getState() ? 1 : 0);
			values.put("linked", appData.getLinked() ? 1 : 0);
			values.put("active_count", appData.getActiveCount());
			updateApplication(changes.keyAt(i), values);
		}
		return true;
	}

	/**
	 * @return true for a password, false for a pattern.
	 */
	public boolean getApplicationLockType(final int hashCode) {
		// An unknown hash reads as a password (1).
		return queryApplicationLong(hashCode, "password", 1) == 1;
	}

	/**
	 * Unknown hashes read as not numeric and as not using the main pass.
	 */
	public boolean isApplicationPassNumeric(final int hashCode) {
		return queryApplicationLong(hashCode, "numeric", 0) == 1;
	}

	public boolean isApplicationPassMain(final int hashCode) {
		return queryApplicationLong(hashCode, "main_pass", 0) == 1;
	}

	/**
	 * @return The hint of the application's pass (the main pass's hint if it uses the main pass), or null.
	 */
	public String getApplicationPasswordHint(final int hashCode) {
		return queryApplicationString(isApplicationPassMain(hashCode) ? Version.getSealHashCode() : hashCode, "hint");
	}

	/**
	 * @return The labels of the situations the application is assigned to.
	 */
	public ArrayList<String> getAssignedSituations(final int hashCode) {
		ArrayList<String> result = new ArrayList<String>();
		// Joining on the situation id gives the labels in the order the situations were created.
		Cursor cursor = getReadableDatabase().rawQuery("SELECT s.label FROM " + TABLE_SITUATIONS + " s JOIN "
				+ TABLE_ASSIGNMENTS + " a ON a.situation = s._id WHERE a.hash = ? ORDER BY s._id", args(hashCode));
		while (cursor.moveToNext()) {
			result.add(cursor.getString(0));
		}
		cursor.close();
		return result;
	}

	/**
	 * Compares the SHA-1 hex hash that the pass screen sends with the stored one: the main pass's
	 * for an application that uses it, or whose pass is Seal's magic number (the Locale plug-in,
	 * which so stays independent of changes of the main pass).
	 */
	public boolean checkPass(final int hashCode, final String passHash) {
		// The comparison is exact string equality, so the sent hash must use the same letter case
		// as the stored one; a missing row or a NULL pass always fails.
		String stored = queryApplicationString(isApplicationPassMain(hashCode) ? Version.getSealHashCode() : hashCode, "pass");
		if (Const.SEAL_MAGIC_NUMBER.equals(stored)) {
			stored = queryApplicationString(Version.getSealHashCode(), "pass");
		}
		return stored != null && stored.equals(passHash);
	}

	/**
	 * @param increment Count one more false try first.
	 * @return The number of false tries, or -1 if the application is not stored.
	 */
	public int getStartupTries(final int hashCode, final boolean increment) {
		// -1 marks an unknown hash, which is never incremented; otherwise tries 2 with increment
		// true stores and returns 3.
		int tries = (int) queryApplicationLong(hashCode, "tries", -1);
		if (increment && tries >= 0) {
			tries++;
			ContentValues values = new ContentValues();
			values.put("tries", tries);
			updateApplication(hashCode, values);
		}
		return tries;
	}

	public void resetStartupTries(final int hashCode) {
		ContentValues values = new ContentValues();
		values.put("tries", 0);
		updateApplication(hashCode, values);
	}

	/**
	 * Sets or clears the lockout deadline of the application, in elapsedRealtime milliseconds.
	 *
	 * @param reset true stores the given time (0 clears the lockout); false locks the application
	 * out for the configured lockout time and lets SealService clear it when it has passed.
	 */
	public void setDeadlineTime(final int hashCode, final boolean reset, final long time) {
		long deadline = time;
		if (!reset) {
			// The time argument is ignored on this path. The lockout setting is multiplied by
			// 1000L so the product is computed as a long; with 30 and elapsedRealtime 1,000,000
			// the deadline is 1,030,000.
			deadline = SystemClock.elapsedRealtime() + Configuration.getDeadlineTimeLockout(mContext) * 1000L;

			Intent alarmIntent = new Intent(mContext, SealService.class);
			alarmIntent.putExtra(EXTRA_ALARM_INTENT_HASHCODE, hashCode);
			// Using the hash as the request code gives each application its own PendingIntent, so
			// a new lockout for the same application replaces its earlier alarm instead of adding
			// a second one.
			PendingIntent pendingIntent = PendingIntent.getService(mContext, hashCode, alarmIntent, 0);
			AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
			// ELAPSED_REALTIME matches how deadline is stored and does not wake the device; the
			// alarm fires on the first wake after the deadline.
			alarmManager.set(AlarmManager.ELAPSED_REALTIME, deadline, pendingIntent);
			// The boot correction needs a time pair from before the reboot
			Configuration.storeLastTimes(mContext, true);
		}

		ContentValues values = new ContentValues();
		values.put("deadline", deadline);
		updateApplication(hashCode, values);
	}

	/**
	 * @return The lockout deadline in elapsedRealtime milliseconds, 0 if there is none.
	 */
	public long getDeadlineTime(final int hashCode) {
		// Unknown hashes also give 0.
		return queryApplicationLong(hashCode, "deadline", 0);
	}

	/**
	 * Moves all set deadlines back by the given correction, after a reboot restarted elapsedRealtime.
	 */
	public void updateAllDeadlineTimes(final long correctionTime) {
		// Rows without a deadline (0) are left alone; a deadline of 5,000,000 with a correction of
		// 4,900,000 becomes 100,000.
		getWritableDatabase().execSQL("UPDATE " + TABLE_APPS + " SET deadline = deadline - ? WHERE deadline > 0",
				new Object[] { correctionTime });
	}

	/**
	 * @param component A package name, or "package/class" with exact true.
	 * @param exact Match the whole component instead of its package.
	 * @return The hash code of the first stored application with this component, 0 if there is none.
	 */
	public int isComponentProtected(final String component, final boolean exact) {
		// Scans every row in insertion order, Seal's own entries included, parsing each stored
		// identifier, and stops at the first match; rows whose intent has no component never
		// match.
		int result = 0;
		Cursor cursor = getReadableDatabase().query(TABLE_APPS, new String[] { "hash", "intent" }, null, null, null,
				null, "rowid");
		while (result == 0 && cursor.moveToNext()) {
			ComponentName stored = Utils.intentFromIdentifier(cursor.getString(1)).getComponent();
			// flattenToString yields package/class, the form the exact match expects.
			if (stored != null && (exact ? stored.flattenToString().equals(component)
					: stored.getPackageName().equals(component))) {
				result = cursor.getInt(0);
			}
		}
		cursor.close();
		return result;
	}

	/**
	 * @return The stored intent of the application, or null.
	 */
	public Intent getActivityIntent(final int hashCode) {
		String identifier = queryApplicationString(hashCode, "intent");
		return identifier == null ? null : Utils.intentFromIdentifier(identifier);
	}

	// --------------------------------------------------
	// ------------------- Situations -------------------
	// --------------------------------------------------

	/**
	 * @return The id of the new situation, -1 on failure.
	 */
	public int createNewSituation(final String label) {
		ContentValues values = new ContentValues();
		values.put("label", label);
		// insert returns the new _id, or -1 if the row could not be inserted.
		return (int) getWritableDatabase().insert(TABLE_SITUATIONS, null, values);
	}

	/**
	 * Deletes the situations and their assignments, with deleteApps also their applications.
	 */
	public boolean deleteSituations(final ArrayList<Integer> listSituationIds, final boolean deleteApps) {
		SQLiteDatabase db = getWritableDatabase();
		for (int id : listSituationIds) {
			if (deleteApps) {
				// The applications are read and deleted before the assignments, since their hashes
				// come from the assignments; deleting them also removes their assignments to other
				// situations.
				List<Integer> listHashCodes = queryAllSituationIntents(id);
				if (listHashCodes != null) {
					removeApplications(listHashCodes);
				}
			}
			db.delete(TABLE_ASSIGNMENTS, "situation = ?", args(id));
			db.delete(TABLE_SITUATIONS, "_id = ?", args(id));
		}
		return true;
	}

	public void updateSituationLabel(final String label, final int situationId) {
		ContentValues values = new ContentValues();
		values.put("label", label);
		getWritableDatabase().update(TABLE_SITUATIONS, values, "_id = ?", args(situationId));
	}

	/**
	 * @return Each situation as "id:label".
	 */
	public List<String> queryAllSituations() {
		List<String> result = new ArrayList<String>();
		// Ordered by id, which is creation order.
		Cursor cursor = getReadableDatabase().query(TABLE_SITUATIONS, new String[] { "_id", "label" }, null, null, null,
				null, "_id");
		while (cursor.moveToNext()) {
			result.add(cursor.getInt(0) + Const.STRING_SEPARATOR + cursor.getString(1));
		}
		cursor.close();
		return result;
	}

	/**
	 * @return The labels of the applications assigned to the situation.
	 */
	public List<String> querySituationIntentLabels(final int situationId) {
		List<String> result = new ArrayList<String>();
		// Ordered by the assignment rowid, so the labels come in the order the applications were
		// assigned.
		Cursor cursor = getReadableDatabase().query(TABLE_ASSIGNMENTS, new String[] { "label" }, "situation = ?",
				args(situationId), null, null, "rowid");
		while (cursor.moveToNext()) {
			result.add(cursor.getString(0));
		}
		cursor.close();
		return result;
	}

	/**
	 * @return The hash codes of the applications assigned to the situation, null if there are none.
	 */
	public List<Integer> queryAllSituationIntents(final int situationId) {
		List<Integer> result = new ArrayList<Integer>();
		Cursor cursor = getReadableDatabase().query(TABLE_ASSIGNMENTS, new String[] { "hash" }, "situation = ?",
				args(situationId), null, null, "rowid");
		while (cursor.moveToNext()) {
			result.add(cursor.getInt(0));
		}
		cursor.close();
		// An empty result becomes null, so callers must check for null rather than for an empty
		// list.
		return result.isEmpty() ? null : result;
	}

	public boolean assignIntentsWithSituation(@SuppressWarnings("rawtypes") final List listIntents,
			final List<String> listIntentLabels, final int situationId) {
		SQLiteDatabase db = getWritableDatabase();
		// listIntents and listIntentLabels are parallel: label i belongs to intent i, and the
		// label list must be at least as long.
		for (int i = 0; i < listIntents.size(); i++) {
			ContentValues values = new ContentValues();
			values.put("hash", ((Intent) listIntents.get(i)).filterHashCode());
			values.put("situation", situationId);
			values.put("label", listIntentLabels.get(i));
			// An existing hash and situation pair keeps its old label, and the situation id is not
			// checked against the situations table.
			db.insertWithOnConflict(TABLE_ASSIGNMENTS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
		}
		return true;
	}

	/**
	 * Removes one assignment; the flags are not used by the callers and change nothing more.
	 */
	public void removeIntentSituationAssignment(final int hashCode, final int situationId, final boolean unused1,
			final boolean unused2, final boolean unused3) {
		getWritableDatabase().delete(TABLE_ASSIGNMENTS, "hash = ? AND situation = ?", args(hashCode, situationId));
	}

	public void removeAllSituationAssignments(final ArrayList<Integer> listHashCodes) {
		for (int hashCode : listHashCodes) {
			// Removes the applications from every situation but leaves their linked flag
			// unchanged.
			getWritableDatabase().delete(TABLE_ASSIGNMENTS, "hash = ?", args(hashCode));
		}
	}

	public boolean getSituationState(final int situationId) {
		Cursor cursor = getReadableDatabase().query(TABLE_SITUATIONS, new String[] { "active" }, "_id = ?",
				args(situationId), null, null, null);
		// An unknown situation reads as inactive.
		boolean active = cursor.moveToFirst() && cursor.getInt(0) == 1;
		cursor.close();
		return active;
	}

	public boolean setSituationState(final int situationId, final boolean active) {
		ContentValues values = new ContentValues();
		values.put("active", active ? 1 : 0);
		// true only if exactly one row changed, so an unknown id gives false.
		return getWritableDatabase().update(TABLE_SITUATIONS, values, "_id = ?", args(situationId)) == 1;
	}

	/**
	 * Hands the applications back to manual control.
	 */
	public void unlinkApps(final ArrayList<Integer> listHashCodes, final boolean forceIt) {
		for (int hashCode : listHashCodes) {
			// Without forceIt, applications still assigned to a situation stay linked; each check
			// costs one query.
			if (forceIt || getAssignedSituations(hashCode).isEmpty()) {
				ContentValues values = new ContentValues();
				values.put("linked", 0);
				updateApplication(hashCode, values);
			}
		}
	}

	/**
	 * Unlinks the application if no situation is assigned to it any more.
	 *
	 * @return true if it was unlinked.
	 */
	public boolean unlinkAppIfAllowed(final int hashCode) {
		if (!getAssignedSituations(hashCode).isEmpty()) {
			return false;
		}
		ArrayList<Integer> listHashCodes = new ArrayList<Integer>(1);
		listHashCodes.add(hashCode);
		// The check has already been done, so forceIt true skips a second query; true is returned
		// even for an unknown hash.
		unlinkApps(listHashCodes, true);
		return true;
	}
}
