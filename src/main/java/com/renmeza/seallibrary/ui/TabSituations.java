/*
 * Shows the situations held by the application object (cast to AppServiceConn) as a list. Each row
 * shows the situation's name, its sorted application labels, and either an active/inactive state
 * image or a selection mark. A tap toggles the situation's state, or its selection while in select
 * mode. A long press opens edit, change-pass and remove actions, and the options menu switches
 * into select mode for removing several at once. Changes are announced with an UPDATE_UI_EVENT
 * broadcast, which this activity's own receiver catches to rebuild the cursor and re-apply the
 * lite-version limits; the receiver lives from onCreate to onDestroy.
 */
package com.renmeza.seallibrary.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.renmeza.seallibrary.AppServiceConn;
import com.renmeza.seallibrary.R;
import com.renmeza.seallibrary.Version;
import com.renmeza.seallibrary.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TabSituations extends Activity implements OnItemClickListener,
		OnItemLongClickListener {
	/**
	 * Extras sent to NewSituation from the long-press Edit item: a true edit flag, the situation
	 * id and its current label.
	 */
	public static final String EXTRA_EDIT_SITUATION = "com.renmeza.seal.ui.EXTRA_EDIT_SITUATION";
	public static final String EXTRA_EDIT_SITUATION_ID = "com.renmeza.seal.ui.EXTRA_EDIT_SITUATION_ID";
	public static final String EXTRA_EDIT_SITUATION_LABEL = "com.renmeza.seal.ui.EXTRA_EDIT_SITUATION_LABEL";

	/**
	 * The meaning of these two menu ids depends on mSelectMode: ONE is Preferences or Cancel, and
	 * TWO is Select or Finish.
	 */
	private static final int OPTION_MENU_ITEM_ONE = Menu.FIRST;
	private static final int OPTION_MENU_ITEM_TWO = Menu.FIRST + 1;

	/**
	 * Static, so these bitmaps are shared by every instance of this activity and are decoded again
	 * in each onCreate.
	 */
	private static Bitmap mStateActive;
	private static Bitmap mStateInactive;
	private ListView mSituationsList;
	private LinearLayout mLightIndicator;
	private TextView mGetFullTextView;
	/**
	 * Static, so this flag is shared across instances in the process, while mSelectModeData
	 * belongs to each instance.
	 */
	private static boolean mSelectMode = false;
	/**
	 * Maps situation id to a selected flag. Deselected ids stay in the map with false, so readers
	 * must check valueAt rather than size.
	 */
	private SparseBooleanArray mSelectModeData = new SparseBooleanArray();
	private Button mAddSituation;

	private ResourceCursorAdapter mAdapter = null;
	/**
	 * Stays false until the receiver first runs; onCreate sends a broadcast right after
	 * registering so that this happens at startup.
	 */
	private boolean mLiteVersion = false;

	/**
	 * Rebuilds the rows from the backend and re-reads the license flag. changeCursor also closes
	 * the previous cursor, and adjustUI2LicenseState then compares the new row count against the
	 * limit.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			mLiteVersion = Version.isLiteVersion(TabSituations.this);
			mAdapter.changeCursor(buildList());
			mAdapter.notifyDataSetChanged();
			adjustUI2LicenseState();

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_situations);
		mSituationsList = (ListView) findViewById(R.id.tab_situations_list);

		mLightIndicator = (LinearLayout) findViewById(R.id.tab_situations_light_indicator);
		mGetFullTextView = (TextView) findViewById(R.id.tab_situations_getfull);
		mStateActive = Utils.drawableToBitmap(getResources().getDrawable(
				R.drawable.state_active));
		mStateInactive = Utils.drawableToBitmap(getResources().getDrawable(
				R.drawable.state_inactive));
		// Rows come from buildList's MatrixCursor: column 0 is the situation id, column 1 is the
		// label.
		mAdapter = new ResourceCursorAdapter(this,
				R.layout.tab_situations_row, buildList()) {

			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				TextView name = (TextView) view
						.findViewById(R.id.tab_situations_row_name);
				name.setText(cursor.getString(1));
				TextView appLabels = (TextView) view
						.findViewById(R.id.tab_situations_row_applications);
				// The application object is queried on every bind, so labels and state are fresh
				// whenever the list redraws.
				List<String> labels = ((AppServiceConn) getApplicationContext())
						.querySituationIntentLabels(cursor.getInt(0));
				if (labels == null || labels.size() == 0) {
					appLabels
							.setText(R.string.tab_situations_no_assigned_applications);
				} else {
					// Sorts case-insensitively, so ["mail", "Browser"] is shown as "Browser,
					// mail".
					Collections.sort(labels, new Comparator<String>() {

						@Override
						public int compare(String first, String second) {
							return first.compareToIgnoreCase(second);
						}
					});
					String text = new String();
					for (String label : labels) {
						text += label + ", ";
					}
					// Drops the trailing ", " added by the loop; the list is known to be non-empty
					// in this branch.
					text = text.substring(0, text.length() - 2);
					appLabels.setText(text);
				}

				ImageView imageState = (ImageView) view
						.findViewById(R.id.tab_situations_row_state);
				ImageView imageMarker = (ImageView) view
						.findViewById(R.id.tab_situations_row_mark);
				boolean situationState = ((AppServiceConn) getApplicationContext())
						.getSituationState(cursor.getInt(0));
				if (situationState) {
					imageState.setImageBitmap(mStateActive);
				} else {
					imageState.setImageBitmap(mStateInactive);
				}
				// The mark is set in both modes so it is already correct when select mode toggles;
				// the visibility lines below choose which of the two images shows.
				imageMarker
						.setBackgroundResource(mSelectModeData.get(cursor
								.getInt(0)) ? R.drawable.btn_mark_on
								: R.drawable.btn_mark_off);
				if (!mSelectMode) {
					imageMarker.setVisibility(View.GONE);
					imageState.setVisibility(View.VISIBLE);
				} else {
					imageMarker.setVisibility(View.VISIBLE);
					imageState.setVisibility(View.GONE);
				}

			}
		};
		mSituationsList.setAdapter(mAdapter);
		mSituationsList.setOnItemClickListener(this);
		mSituationsList.setOnItemLongClickListener(this);
		mGetFullTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TabSituations.this, BuyPage.class);
				startActivity(intent);

			}
		});
		mAddSituation = (Button) findViewById(R.id.tab_situations_add);
		mAddSituation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent startIntent = new Intent(TabSituations.this,
						NewSituation.class);
				startActivity(startIntent);
			}
		});
		// Registering before sending lets this activity receive its own broadcast, which performs
		// the first license check and UI adjustment.
		registerReceiver(mReceiver, new IntentFilter(
				"com.renmeza.seal.backend.UPDATE_UI_EVENT"));
		Intent broadcast = new Intent("com.renmeza.seal.backend.UPDATE_UI_EVENT");
		sendBroadcast(broadcast);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The cursor row matches the list position, and column 0 holds the situation id.
		mAdapter.getCursor().moveToPosition(position);
		int situationId = mAdapter.getCursor().getInt(0);
		if (!mSelectMode) {
			// Computes the toggled state and updates the row image at once. The backend is then
			// told, and the broadcast redraws the whole list.
			boolean situationState = !((AppServiceConn) getApplicationContext())
					.getSituationState(situationId);
			ImageView state = (ImageView) view
					.findViewById(R.id.tab_situations_row_state);
			if (situationState) {
				state.setImageBitmap(mStateActive);
			} else {
				state.setImageBitmap(mStateInactive);
			}
			((AppServiceConn) getApplicationContext()).setSituationState(
					situationId, situationState);
			Intent broadcast = new Intent("com.renmeza.seal.backend.UPDATE_UI_EVENT");
			sendBroadcast(broadcast);
		} else {
			// An id not yet in the map reads as false, so the first tap selects it. Rebinding
			// refreshes the marks.
			boolean selected = !mSelectModeData.get(situationId);
			mSelectModeData.put(situationId, selected);
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		mAdapter.getCursor().moveToPosition(position);
		final int situationId = mAdapter.getCursor().getInt(0);
		final String situationLabel = mAdapter.getCursor().getString(1);

		// The item order fixes the `which` values: 0 is edit, 1 is change pass, 2 is remove.
		AlertDialog.Builder dialog = new Builder(this);
		dialog.setTitle(R.string.context_menu_title);
		dialog.setItems(new String[] {
				getString(R.string.context_menu_edit),
				getString(R.string.context_menu_changepass),
				getString(R.string.context_menu_remove) },
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							Intent startIntent = new Intent(TabSituations.this,
									NewSituation.class);
							startIntent.putExtra(EXTRA_EDIT_SITUATION, true);
							startIntent.putExtra(EXTRA_EDIT_SITUATION_ID,
									situationId);
							startIntent.putExtra(
									EXTRA_EDIT_SITUATION_LABEL,
									situationLabel);
							startActivity(startIntent);
						} else if (which == 1) {
							// The cast below requires the returned list to be an ArrayList, since
							// the Bundle needs one.
							List<Integer> listHashCodes = ((AppServiceConn) getApplicationContext())
									.queryAllSituationIntents(situationId);

							// Without any linked intents there is nothing to protect, so only a
							// hint is shown.
							if (listHashCodes == null || listHashCodes.size() <= 0) {
								Toast.makeText(TabSituations.this,
										R.string.tab_situations_link_first, Toast.LENGTH_LONG)
										.show();
							} else {
								Intent intent = new Intent(TabSituations.this,
										ChoosePass.class);
								Bundle bundle = new Bundle();
								bundle.putIntegerArrayList(
										"com.renmeza.seal.ui.EXTRA_INTENT_ARRAYLIST",
										(ArrayList<Integer>) listHashCodes);
								intent.putExtra(
										"com.renmeza.seal.ui.EXTRA_BUNDLE_INTENT_LIST",
										bundle);
								intent.putExtra(
										"com.renmeza.seal.ui.EXTRA_STARTED_DURING_TUTORIAL",
										false);
								startActivity(intent);
							}
						} else {
							// A one-element list reuses the bulk removal path and its confirmation
							// dialogs. This broadcast fires as soon as the dialog opens; the real
							// deletion sends its own broadcast.
							ArrayList<Integer> listSituationId = new ArrayList<Integer>();
							listSituationId.add(situationId);
							removeSituations(listSituationId);
							Intent broadcast = new Intent(
									"com.renmeza.seal.backend.UPDATE_UI_EVENT");
							sendBroadcast(broadcast);
						}

					}
				});
		dialog.show();
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-applies the button and indicator state using the cached mLiteVersion, which only the
		// receiver updates.
		adjustUI2LicenseState();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(mReceiver);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Clearing first lets the menu be rebuilt for the current mode each time it is prepared.
		menu.clear();
		if (mSelectMode) {
			menu.add(
					0,
					OPTION_MENU_ITEM_ONE,
					0,
					getResources().getString(R.string.menu_item_cancel))
					.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
			menu.add(0, OPTION_MENU_ITEM_TWO, 0,
					getResources().getString(R.string.menu_item_finish))
					.setIcon(android.R.drawable.ic_menu_save);
			// Finish stays enabled only if some id is selected. For example, {3=false, 5=true}
			// returns early at id 5, while an all-false or empty map falls through and disables
			// it.
			for (int i = 0; i < mSelectModeData.size(); i++) {
				if (mSelectModeData.valueAt(i)) {
					return true;
				}
			}
			MenuItem item = menu.findItem(OPTION_MENU_ITEM_TWO);
			item.setEnabled(false);
			return true;
		} else {
			menu.add(
					0,
					OPTION_MENU_ITEM_ONE,
					0,
					getResources().getString(R.string.menu_item_preferences))
					.setIcon(android.R.drawable.ic_menu_preferences);
			menu.add(0, OPTION_MENU_ITEM_TWO, 0,
					getResources().getString(R.string.menu_item_select))
					.setIcon(R.drawable.start_select);
			List<String> listSituations = ((AppServiceConn) getApplicationContext()).queryAllSituations();
			// Only an empty list disables Select; a null list leaves it enabled.
			if (listSituations != null && listSituations.size() == 0) {
				MenuItem item = menu.findItem(OPTION_MENU_ITEM_TWO);
				item.setEnabled(false);
			}
			return true;
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case OPTION_MENU_ITEM_ONE:
			if (!mSelectMode) {
				Intent intent = new Intent(TabSituations.this, ApplicationPreferences.class);
				startActivity(intent);
			} else {
				// Cancel restores long-press handling and leaves select mode. The selections stay
				// in the map until the next entry clears them.
				mSituationsList.setOnItemLongClickListener(this);
				mSelectMode = false;
				mAdapter.notifyDataSetChanged();
			}
			return true;
		case OPTION_MENU_ITEM_TWO:
			if (!mSelectMode) {
				Toast.makeText(getApplicationContext(),
						R.string.tab_applications_select_message,
						Toast.LENGTH_LONG).show();
				mSelectModeData.clear();
				// Long press is detached during select mode so it cannot open the single-item
				// dialog.
				mSituationsList.setOnItemLongClickListener(null);
				mSelectMode = true;
				mAdapter.notifyDataSetChanged();
			} else {
				AlertDialog.Builder dialog = new Builder(this);
				dialog.setTitle(R.string.context_menu_title);
				dialog.setItems(new String[] { getString(R.string.context_menu_remove) },
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Collects only the ids whose flag is true, skipping deselected
								// entries.
								ArrayList<Integer> listSituationIds = new ArrayList<>(
										mSelectModeData.size());
								for (int i = 0; i < mSelectModeData.size(); i++) {
									if (mSelectModeData.valueAt(i)) {
										listSituationIds.add(mSelectModeData
												.keyAt(i));
									}
								}
								// Select mode ends as soon as the confirmation dialog opens,
								// whether or not the user then confirms.
								removeSituations(listSituationIds);
								mSituationsList.setOnItemLongClickListener(TabSituations.this);
								mSelectMode = false;
								mAdapter.notifyDataSetChanged();
							}
						});
				dialog.setNegativeButton(R.string.button_cancel, null);
				dialog.show();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * In the lite version, adding is blocked once the list holds two or more situations. Otherwise
	 * the button is reset to its normal text and state.
	 */
	private void adjustUI2LicenseState() {

		if (mLiteVersion) {
			mLightIndicator.setVisibility(View.VISIBLE);
			if (mAdapter.getCount() >= 2) {
				mAddSituation.setEnabled(false);
				mAddSituation.setText(R.string.light_version_limit_reached);
			} else {
				mAddSituation.setEnabled(true);
				mAddSituation.setText(R.string.tab_situations_add);
			}
		} else {
			mAddSituation.setEnabled(true);
			mAddSituation.setText(R.string.tab_situations_add);
			mLightIndicator.setVisibility(View.GONE);
		}
	}

	/**
	 * Removal asks for confirmation in two steps. The first dialog confirms the removal. If any
	 * chosen situation has assigned application labels, a second dialog asks whether to remove
	 * those applications too, and deleteSituations receives true for Yes or false for No. Each
	 * path ends with an UI update broadcast.
	 */
	private void removeSituations(final ArrayList<Integer> listSituationIds) {
		AlertDialog.Builder confirmRemove = new Builder(this);
		confirmRemove.setTitle(R.string.tab_situations_confirm_remove_title);
		int count = listSituationIds.size();
		confirmRemove.setMessage(getResources().getQuantityString(
				R.plurals.tab_situations_plurals_remove_message, count, count));
		confirmRemove.setPositiveButton(R.string.button_yes,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						boolean assignedSituations = false;
						// One situation with labels is enough to need the second question, so the
						// loop stops at the first match.
						for (Integer id : listSituationIds) {
							List<String> labels = ((AppServiceConn) getApplicationContext())
									.querySituationIntentLabels(id);
							if (labels != null && labels.size() > 0) {
								assignedSituations = true;
								break;
							}
						}

						if (!assignedSituations) {
							((AppServiceConn) getApplicationContext())
									.deleteSituations(listSituationIds, false);
							Intent broadcast = new Intent(
									"com.renmeza.seal.backend.UPDATE_UI_EVENT");
							sendBroadcast(broadcast);
						} else {
							AlertDialog.Builder confirmRemoveApps = new Builder(
									TabSituations.this);
							confirmRemoveApps
									.setTitle(R.string.tab_situations_removeapps_title);
							int count = listSituationIds.size();
							confirmRemoveApps
									.setMessage(getResources()
											.getQuantityString(
													R.plurals.tab_situations_plurals_removeapps_message,
													count, count));
							confirmRemoveApps.setPositiveButton(R.string.button_yes,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											((AppServiceConn) getApplicationContext())
													.deleteSituations(
															listSituationIds,
															true);
											Intent broadcast = new Intent(
													"com.renmeza.seal.backend.UPDATE_UI_EVENT");
											sendBroadcast(broadcast);

										}
									});
							confirmRemoveApps.setNegativeButton(R.string.button_no,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {

											((AppServiceConn) getApplicationContext())
													.deleteSituations(
															listSituationIds,
															false);
											Intent broadcast = new Intent(
													"com.renmeza.seal.backend.UPDATE_UI_EVENT");
											sendBroadcast(broadcast);

										}
									});
							confirmRemoveApps.show();
						}

					}
				});

		confirmRemove.setNegativeButton(R.string.button_no, null);
		confirmRemove.show();
	}

	/**
	 * Parses each "id:label" string into a row. "4:Work" becomes (4, "Work"), but only the text up
	 * to the next colon is kept, so "4:a:b" yields the label "a". A non-numeric id makes
	 * Integer.valueOf throw.
	 */
	private MatrixCursor buildList() {
		MatrixCursor cursor = new MatrixCursor(new String[] { "_id",
				"situation_label" });
		List<String> listSituations = ((AppServiceConn) getApplicationContext())
				.queryAllSituations();
		// A null list returns an empty cursor and leaves the list and empty-text visibility
		// unchanged.
		if (listSituations != null) {
			// Each entry has the form "id:label"
			for (String s : listSituations) {
				String[] split = s.split(":");
				cursor.addRow(new Object[] { Integer.valueOf(split[0]), split[1] });
			}
			TextView emptyInfo = (TextView) findViewById(R.id.tab_situations_empty);
			if (listSituations.size() > 0) {
				mSituationsList.setVisibility(View.VISIBLE);
				emptyInfo.setVisibility(View.INVISIBLE);
			} else {
				mSituationsList.setVisibility(View.INVISIBLE);
				emptyInfo.setVisibility(View.VISIBLE);
			}
		}

		return cursor;
	}
}
