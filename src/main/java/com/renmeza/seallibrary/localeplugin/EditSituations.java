/*
 * Lets the user choose, for each situation the Seal service knows, whether a Locale setting should
 * make it active or inactive, and hands that choice back to the host as an encoded string.
 * onCreate starts the password prompt and binds to SealService. Once the service connects,
 * buildList merges the service's situations with the forwarded or saved bundle into
 * situationStatesList and a MatrixCursor that the adapter shows. The list stays hidden until
 * SealProtection reports a correct password. Taps toggle entries and long taps unset them; finish
 * and onSaveInstanceState write the set entries back as id:state pairs.
 */
package com.renmeza.seallibrary.localeplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.renmeza.seal.library.Protection;
import com.renmeza.seallibrary.R;
import com.renmeza.seallibrary.backend.ISealService;
import com.renmeza.seallibrary.backend.SealService;
import com.renmeza.seallibrary.utils.Configuration;
import com.renmeza.seallibrary.utils.Utils;
import com.soldevo.locale.BreadCrumber;

import java.util.List;
import java.util.Locale;

public class EditSituations extends Activity {

	/**
	 * Not written by this activity; FireReceiver accepts a bundle that carries either this key or
	 * EXTRA_KEY_SITUATIONS_2.
	 */
	public static final String EXTRA_KEY_SITUATIONS = "com.renmeza.seal.localeplugin.EXTRA_KEY_SITUATIONS";
	/**
	 * Holds the choices as "id:state;" pairs. For example, "3:true;7:false;" makes situation 3
	 * active and 7 inactive, and any situation not listed stays unset.
	 */
	public static final String EXTRA_KEY_SITUATIONS_2 = "com.renmeza.seal.localeplugin.EXTRA_KEY_SITUATIONS_2";
	public static final String SITUATION_SEPARATOR = ";";

	/**
	 * Set by the don't-save menu item or an aborted password prompt, so finish() returns
	 * RESULT_CANCELED instead of a result.
	 */
	private boolean isCancelled = false;
	private ResourceCursorAdapter adapter = null;
	/**
	 * Read only when the service connects, where buildList seeds the states from it.
	 */
	private Bundle forwardedBundle = null;
	/**
	 * Keyed by situation id. buildList puts an entry for every situation the service returns, and
	 * the click listeners edit those entries in place.
	 */
	private SparseArray<SituationState> situationStatesList = new SparseArray<SituationState>();
	/**
	 * Null until the service connects and again after it disconnects; every use checks for null.
	 */
	private ISealService appSealService = null;
	/**
	 * Static, so all instances share it, and it is reloaded on each onCreate.
	 */
	private static Bitmap mStateActive;
	private static Bitmap mStateInactive;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The outcome arrives through SealProtection, which either shows the list or cancels the
		// activity.
		protection.requestPass(this);

		// The list is filled only in onServiceConnected, so nothing appears until this binding
		// completes; onDestroy unbinds it.
		bindService(new Intent(this, SealService.class), serviceConnection,
				Context.BIND_AUTO_CREATE);

		// checks saved instance intent used in the EDIT activity.
		try {
			final Bundle extras = getIntent().getExtras();
			if (null != extras) {
				extras.containsKey(null); // forces an
				// unmarshalling of the
				// Bundle
			}
		} catch (final Exception e) {
			Log.e("[Seal]",
					"Custom serializable attack detected; do not send custom Serializable subclasses to this Activity",
					e);
			// Drops all extras when they cannot be read, so later lookups find nothing instead of
			// throwing.
			getIntent().replaceExtras((Bundle) null);
		}

		// checks forwarded bundle intent used in the EDIT activity.
		try {
			final Bundle bundle = getIntent().getBundleExtra(
					"com.soldevo.locale.intent.extra.BUNDLE");
			if (null != bundle) {
				bundle.containsKey(null); // forces an unmarshalling of the
				// Bundle
			}
		} catch (final Exception e) {
			Log.e("[Seal]",
					"Custom serializable attack detected; do not send custom Serializable subclasses to this Activity",
					e);
			// Clears only the nested bundle, so the read below gets null and every situation
			// starts unset.
			getIntent().putExtra("com.soldevo.locale.intent.extra.BUNDLE",
					(Bundle) null);
		}

		final LinearLayout frame = new LinearLayout(this);
		setContentView(frame);

		setTitle(BreadCrumber.generateBreadcrumb(getApplicationContext(),
				getIntent(), getString(R.string.locale_plugin_setting_name)));

		/*
		 * Inflate the setting layout with the Theme.Locale.Light theme.
		 */
		frame.addView(getLayoutInflater()
				.cloneInContext(new ContextThemeWrapper(this, R.style.Theme_Locale_Light))
				.inflate(R.layout.locale_plugin_setting, frame, false));

		// A fresh start takes the host's stored setting. A recreated activity takes what
		// onSaveInstanceState wrote, which keeps the user's unsaved edits.
		if (null == savedInstanceState) {
			forwardedBundle = getIntent().getBundleExtra(
					"com.soldevo.locale.intent.extra.BUNDLE");
		} else {
			forwardedBundle = savedInstanceState.getBundle(
					"com.soldevo.locale.intent.extra.BUNDLE");
		}

		mStateActive = Utils.drawableToBitmap(getResources().getDrawable(
				R.drawable.state_active));
		mStateInactive = Utils.drawableToBitmap(getResources().getDrawable(
				R.drawable.state_inactive));

		final ListView situationsList = (ListView) findViewById(R.id.locale_plugin_setting_list);

		adapter = new ResourceCursorAdapter(this,
				R.layout.locale_plugin_setting_list_row, null) {
			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				final TextView name = (TextView) view
						.findViewById(R.id.locale_plugin_setting_row_name);
				// Cursor column 0 is the situation id and column 1 its label, as built by
				// buildList.
				name.setText(cursor.getString(1));

				final TextView appLabels = (TextView) view
						.findViewById(R.id.locale_plugin_setting_row_applications);

				// Without a service connection the applications text of the row is left unchanged.
				if (appSealService != null) {
					try {
						final List<String> labels = appSealService
								.querySituationIntentLabels(cursor.getInt(0));
						if (labels.size() != 0) {
							// Joins the labels with ", " and then cuts the last two characters.
							// For example, ["Mail","Chat"] gives "Mail, Chat, " and then "Mail,
							// Chat".
							String text = new String();
							for (String label : labels) {
								text += label + ", ";
							}
							text = text.substring(0, text.length() - 2);
							appLabels.setText(text);
						} else {
							appLabels
									.setText(R.string.tab_situations_no_assigned_applications);
						}
					} catch (RemoteException e) {
					}
				}

				final ImageView rowState = (ImageView) view
						.findViewById(R.id.locale_plugin_setting_row_state);
				final SituationState siState = situationStatesList.get(cursor
						.getInt(0));
				// An unset state clears the image, and a set one shows active or inactive. A row
				// with no entry keeps whatever image its recycled view had.
				if (siState != null) {
					if (siState.set) {
						if (siState.state) {
							rowState.setImageBitmap(mStateActive);
						} else {
							rowState.setImageBitmap(mStateInactive);
						}
					} else {
						rowState.setImageBitmap(null);
					}
				}
			}
		};
		situationsList.setAdapter(adapter);

		situationsList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> list, View view,
							int position, long id) {
						// Moves the adapter cursor to the tapped row so its situation id can be
						// read.
						final Cursor cursor = adapter.getCursor();
						cursor.moveToPosition(position);
						final int situationId = cursor.getInt(0);
						final ImageView imageState = (ImageView) view
								.findViewById(R.id.locale_plugin_setting_row_state);

						final SituationState siState = situationStatesList
								.get(situationId);
						if (siState != null) {
							// An unset entry starts with state false, so the first tap sets it and
							// makes it active; later taps flip it between active and inactive.
							siState.state = !siState.state;
																							// the
																							// state
																							// of
																							// the
																							// clicked
																							// element
							siState.set = true;
							// Updates the tapped row's image directly instead of rebinding the
							// list.
							if (siState.state) {
								imageState.setImageBitmap(mStateActive);
							} else {
								imageState.setImageBitmap(mStateInactive);
							}
							situationStatesList.put(situationId, siState);
						}
					}
				});

		situationsList
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> list,
							View view, int position, long id) {
						final Cursor cursor = adapter.getCursor();
						cursor.moveToPosition(position);
						final int situationId = cursor.getInt(0);
						final SituationState siState = situationStatesList
								.get(situationId);
						// A long tap on an unset situation still returns true, which consumes the
						// event so no short click follows.
						if ((siState == null) || (siState.set == false)) {
							return true; // situation is disabled so exit
						}

						final AlertDialog.Builder dialog = new AlertDialog.Builder(
								EditSituations.this);
						dialog.setTitle(R.string.locale_plugin_setting_control);
						dialog.setMessage(R.string.locale_plugin_setting_disable_control);
						dialog.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// A fresh SituationState unsets this entry. Rebuilding
										// with a null bundle makes buildList take every state from
										// situationStatesList, so the other edits survive and only
										// this row loses its image.
										situationStatesList
												.put(situationId,
														new SituationState());
										adapter.changeCursor(buildList(null));
										adapter.notifyDataSetChanged();
									}
								});
						dialog.setNegativeButton(android.R.string.cancel, null);
						dialog.show();

						return true;
					}
				});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unbindService(serviceConnection);
	}

	/**
	 * Keeps the situation states as edited so far, or the forwarded bundle while the list is not
	 * built yet, for the activity that replaces this one.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Before the service connects the states are empty, so the forwarded bundle is kept as it
		// is and a later buildList can still read it.
		Bundle situationsBundle = forwardedBundle;
		if (situationStatesList.size() > 0) {
			String situations = new String();
			for (int i = 0; i < situationStatesList.size(); i++) {
				// Unset entries are left out. For example, {3: set and true, 5: unset} gives
				// "3:true;".
				if (situationStatesList.valueAt(i).set) {
					situations += situationStatesList.keyAt(i) + ":"
							+ situationStatesList.valueAt(i).state + SITUATION_SEPARATOR;
				}
			}
			situationsBundle = new Bundle();
			situationsBundle.putString(EXTRA_KEY_SITUATIONS_2, situations);
		}
		outState.putBundle("com.soldevo.locale.intent.extra.BUNDLE", situationsBundle);
	}

	/**
	 * @see android.app.Activity#finish()
	 */
	@Override
	public void finish() {
		if (!isCancelled) {
			final Intent returnIntent = new Intent();

			final Bundle storeAndForwardExtras = new Bundle();
			// Counts only set situations; the count picks the plural form of the blurb, and zero
			// selects the "none" text.
			int count = 0;
			String situations = new String();

			for (int i = 0; i < situationStatesList.size(); i++) {
				final SituationState siState = situationStatesList.valueAt(i);
				if ((siState != null) && (siState.set)) {
					situations += situationStatesList.keyAt(i) + ":";
					situations += siState.state;
					situations += SITUATION_SEPARATOR;
					count++;
				}
			}

			/*
			 * Put the saved state for the plug-in Activity in the intent
			 */
			storeAndForwardExtras.putString(EXTRA_KEY_SITUATIONS_2, situations);
			// Unlike onSaveInstanceState, this always writes a new bundle, holding an empty string
			// when nothing is set.
			returnIntent.putExtra("com.soldevo.locale.intent.extra.BUNDLE",
					storeAndForwardExtras);

			String blurb;

			if (count > 0) {
				blurb = getResources()
						.getQuantityString(
								R.plurals.locale_plugin_setting_blurb_situations,
								count, count);

			} else {
				blurb = getString(R.string.locale_plugin_setting_blurb_none);
			}

			/*
			 * Truncate the string as needed
			 */
			if (blurb.length() > getResources().getInteger(
					R.integer.soldevo_locale_maximum_blurb_length)) {
				// Cuts the blurb to the configured maximum length. For example, a limit of 60
				// keeps characters 0 to 59.
				returnIntent
						.putExtra(
								"com.soldevo.locale.intent.extra.BLURB",
								blurb.substring(
										0,
										getResources()
												.getInteger(
														R.integer.soldevo_locale_maximum_blurb_length)));
			} else {
				returnIntent.putExtra(
						"com.soldevo.locale.intent.extra.BLURB",
						blurb);
			}

			setResult(RESULT_OK, returnIntent);
		} else {
			/*
			 * Don't put up a new Intent (i.e. null) if there is no result, but
			 * be sure to set a non-result to indicate to the host not to try to
			 * proceed.
			 */
			setResult(RESULT_CANCELED);
		}

		super.finish();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(
				R.menu.soldevo_locale_help_save_dontsave,
				menu);

		return true;
	}

	@Override
	public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
		boolean isConsumed;

		// android.R.id.home exists only from API 11, so it is read by reflection; a missing or
		// inaccessible field is rethrown as a RuntimeException.
		if (Build.VERSION.SDK_INT >= 11) {
			try {
				if (item.getItemId() == android.R.id.class.getField("home")
						.getInt(null)) {
					// Relaunches the calling app's launch activity with CLEAR_TOP and then
					// finishes. isCancelled is still false at this point, so the current edits are
					// returned as the result.
					final Intent intent = new Intent(getPackageManager()
							.getLaunchIntentForPackage(getCallingPackage()));
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
					return true;
				}
			} catch (final NoSuchFieldException e) {
				throw new RuntimeException(e);
			} catch (final IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}

		if (item.getItemId() == R.id.soldevo_locale_menu_help) {
			try {
				final String language = Locale.getDefault().getLanguage();
				String helpUrl = new String();
				// Picks the German help page when the default language is German and the English
				// one otherwise.
				if (language.equals(Locale.GERMAN.getLanguage())) {
					helpUrl = "http://www.plugin-help.example/de/support.html#locale";
				} else {
					helpUrl = "http://www.plugin-help.example/en/support.html#locale";
				}
				this.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri
						.parse(helpUrl)));
			} catch (Exception e) {
				// Reached when starting the viewer throws, for example when no activity can open
				// the page.
				Toast.makeText(
						getApplicationContext(),
						com.soldevo.locale.platform.R.string.soldevo_locale_application_not_available,
						Toast.LENGTH_LONG).show();
			}
			isConsumed = true;
		} else if (item.getItemId() == R.id.soldevo_locale_menu_dontsave) {
			// Marks the result as cancelled before finish(), so no setting is returned.
			isCancelled = true;
			finish();
			isConsumed = true;
		} else if (item.getItemId() == R.id.soldevo_locale_menu_save) {
			finish();
			isConsumed = true;
		} else {
			isConsumed = super.onOptionsItemSelected(item);
		}

		return isConsumed;
	}

	/**
	 * Builds ("_id","situation_label") rows from the service's "id:label" strings and rewrites
	 * situationStatesList for each returned id. The parameter shadows the field: with a bundle,
	 * only ids listed in it become set, using the stored state; with null, each id keeps its
	 * current entry. If the service is missing or the query throws, the cursor is empty and the
	 * states are untouched.
	 */
	private MatrixCursor buildList(Bundle forwardedBundle) {
		final MatrixCursor cursor = new MatrixCursor(new String[] { "_id",
				"situation_label" });
		List<String> listSituations = null;
		if (appSealService != null) {
			try {
				listSituations = appSealService.queryAllSituations();
			} catch (RemoteException e) {
				listSituations = null;
			}
		}

		SparseArray<SituationState> arraySituations = new SparseArray<SituationState>();
		if (forwardedBundle != null) {
			forwardedBundle = Utils.checkUpdateBundle(forwardedBundle);
			String extraSituations = forwardedBundle
					.getString(EXTRA_KEY_SITUATIONS_2);
			if (!TextUtils.isEmpty(extraSituations)) {
				// split drops trailing empty strings, so the final separator adds no entry. For
				// example, "3:true;7:false;" yields "3:true" and "7:false".
				String[] situations = extraSituations.split(SITUATION_SEPARATOR);
				for (String s : situations) {
					String[] split = s.split(":");
					SituationState siState = new SituationState();
					// Boolean.valueOf gives true only for "true" in any letter case; any other
					// text gives false.
					siState.state = Boolean.valueOf(split[1]);
					siState.set = true;
					arraySituations.put(Integer.valueOf(split[0]), siState);
				}
			}
		}

		if (listSituations != null) {
			for (String s : listSituations) {
				String[] split = s.split(":");
				int situationId = Integer.valueOf(split[0]);
				SituationState siState = new SituationState();
				// Ids missing from the bundle get a fresh unset state, and bundle ids that the
				// service no longer lists are dropped.
				if (forwardedBundle != null) {
					SituationState storedSiState = arraySituations
							.get(situationId);
					if (storedSiState != null) {
						siState.state = storedSiState.state;
						siState.set = true;
					}
				} else {
					// With a null bundle and no earlier entries, every situation starts unset.
					if (situationStatesList.size() > 0) {
						SituationState storedSiState = situationStatesList
								.get(situationId);
						if (storedSiState != null) {
							siState.state = storedSiState.state;
							siState.set = storedSiState.set;
						}
					}
				}
				situationStatesList.put(situationId, siState);

				// For example, "4:Home" becomes id 4 with label "Home".
				cursor.addRow(new Object[] { Integer.valueOf(situationId),
						split[1] });
			}
			return cursor;
		}
		return cursor;
	}

	/**
	 * state is the chosen active or inactive value, and set says whether the situation is part of
	 * the setting at all. A new instance is unset and inactive.
	 */
	private class SituationState {
		public boolean state = false;
		public boolean set = false;
	}

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			appSealService = ISealService.Stub.asInterface(service);

			final ListView situationsList = (ListView) findViewById(R.id.locale_plugin_setting_list);
			// Stays hidden until SealProtection reports a correct password.
			situationsList.setVisibility(View.INVISIBLE);

			final MatrixCursor cursor = buildList(forwardedBundle);

			adapter.changeCursor(cursor);

			final TextView emptyInfo = (TextView) findViewById(R.id.locale_plugin_setting_empty);
			// The empty hint shows only when there are no situations. If the tutorial is
			// unfinished, a red message is shown even when the list has rows.
			if (cursor.getCount() > 0) {
				emptyInfo.setVisibility(View.INVISIBLE);
			} else {
				emptyInfo.setVisibility(View.VISIBLE);
			}

			if (!Configuration.isTutorialSuccessfullyFinished(EditSituations.this)) {
				emptyInfo
						.setText(R.string.locale_plugin_setting_finish_start_tutorial);
				emptyInfo.setTextColor(Color.RED);
				emptyInfo.setVisibility(View.VISIBLE);
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// Until the next connection, row binding skips the application labels and buildList
			// returns an empty cursor.
			appSealService = null;
		}
	};

	private class SealProtection extends Protection {
		@Override
		public void onPassCorrect() {
			// View changes have to run on the UI thread, so the visibility change is posted there.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final ListView situationsList = (ListView) findViewById(R.id.locale_plugin_setting_list);
					situationsList.setVisibility(View.VISIBLE);
				}
			});
		}

		@Override
		public void onPassAborted() {
			// Aborting the prompt closes the activity with RESULT_CANCELED.
			isCancelled = true;
			finish();
		}
	}

	/**
	 * As an instance field it is created before onCreate calls requestPass.
	 */
	SealProtection protection = new SealProtection();
}
