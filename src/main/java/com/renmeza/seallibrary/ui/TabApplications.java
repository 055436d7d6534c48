/*
 * Shows the applications kept by the application-wide AppServiceConn as a list. Each row can be
 * switched on or off, given an automatic (linked) state, have its pass changed or be removed, one
 * at a time or in a multi-select mode. Every "com.renmeza.seal.backend.UPDATE_UI_EVENT" broadcast
 * reaches mReceiver, which runs ApplicationListAsyncTask. Its buildList queries the service,
 * resolves labels and icons, merges the result with the current rows and sorts them, and
 * onPostExecute installs a fresh adapter. Actions write through AppServiceConn and then broadcast
 * that event so the list reloads; the static mSelectMode and the selection map mSelectModeData are
 * shared by the menu, the row listeners and bindHolder.
 */
package com.renmeza.seallibrary.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renmeza.seallibrary.AppServiceConn;
import com.renmeza.seallibrary.R;
import com.renmeza.seallibrary.Version;
import com.renmeza.seallibrary.backend.MutableAppData;
import com.renmeza.seallibrary.ui.utils.ClickableListAdapter;
import com.renmeza.seallibrary.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TabApplications extends Activity {
	/**
	 * Extra read by mReceiver: a value above 4 hides the list and shows the progress layout during
	 * the reload; a missing extra reads as 0, so the current list stays visible while it is
	 * rebuilt.
	 */
	public static final String INTENT_EXTRA_NUMBER = "com.renmeza.seal.INTENT_EXTRA_NUMBER";

	/**
	 * Request code of the bulk ChoosePass launch; only an OK result for this code leaves select
	 * mode and reloads the list.
	 */
	private static final int REQUEST_CHOOSE_PASS = 1;
	/**
	 * These two menu ids mean Preferences and Select outside select mode, and Cancel and Finish
	 * inside it.
	 */
	private static final int OPTION_MENU_ITEM_ONE = Menu.FIRST;
	private static final int OPTION_MENU_ITEM_TWO = Menu.FIRST + 1;

	/**
	 * Row status bitmaps, decoded again in every onCreate and shared by all rows in bindHolder.
	 */
	private static Bitmap mStateActive;
	private static Bitmap mStateInactive;
	private static Bitmap mStateSingleLink;
	private static Bitmap mStateMultipleLink;

	/**
	 * Static, so the value outlives a single instance: select mode persists through a recreation,
	 * and mFinishedLoading, set after each load and reset in onDestroy, decides whether
	 * onRetainNonConfigurationInstance hands the list over.
	 */
	private static boolean mSelectMode = false;
	private static boolean mFinishedLoading = false;

	private ListView mApplicationsList;
	/**
	 * Replaced as a whole by buildList; rows already present are reused there, so their loaded
	 * label and icon carry over.
	 */
	private ArrayList<MutableAppData> mObjectList = new ArrayList<MutableAppData>();
	private MyClickableListAdapter mAdapter;
	private LinearLayout mProgressLayout;
	private TextView mEmptyInfo;
	/**
	 * Checked flags keyed by intent hash code; cleared on entering select mode, and a row tapped
	 * twice keeps a false entry.
	 */
	private SparseBooleanArray mSelectModeData = new SparseBooleanArray();
	private LinearLayout mLightIndicator;
	private TextView mGetFullTextView;
	private Button mAddNewApplication;
	private boolean mLiteVersion = false;

	/**
	 * Any UPDATE_UI_EVENT, including the ones this activity sends itself after changes, starts a
	 * full reload of the list.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Refreshed before the reload so the adjustUI2LicenseState call at the end of the task
			// sees the current licence state.
			mLiteVersion = Version.isLiteVersion(TabApplications.this);

			if (intent != null) {
				int number = intent.getIntExtra(INTENT_EXTRA_NUMBER, 0);

				// Example: number 5 puts the progress layout on screen until onPostExecute; 4 or
				// less leaves the old rows showing.
				if (number > 4) {
					mApplicationsList.setVisibility(View.INVISIBLE);
					mProgressLayout.setVisibility(View.VISIBLE);
					mEmptyInfo.setVisibility(View.INVISIBLE);
				}
			}
			new ApplicationListAsyncTask().execute();
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_applications);

		mApplicationsList = (ListView) findViewById(R.id.tab_applications_applications);
		mProgressLayout = (LinearLayout) findViewById(R.id.tab_applications_progress);
		mEmptyInfo = (TextView) findViewById(R.id.tab_applications_empty);
		mLightIndicator = (LinearLayout) findViewById(R.id.tab_applications_light_indicator);
		mGetFullTextView = (TextView) findViewById(R.id.tab_applications_getfull);
		mAddNewApplication = (Button) findViewById(R.id.tab_applications_add);

		mStateActive = Utils.drawableToBitmap(getResources().getDrawable(R.drawable.state_active));
		mStateInactive = Utils.drawableToBitmap(getResources().getDrawable(R.drawable.state_inactive));
		mStateSingleLink = Utils.drawableToBitmap(getResources().getDrawable(R.drawable.state_singlelink));
		mStateMultipleLink = Utils.drawableToBitmap(getResources().getDrawable(
				R.drawable.state_multiplelink));

		// The row list handed over by onRetainNonConfigurationInstance of a previous instance, or
		// null on a first start.
		Object savedState = getLastNonConfigurationInstance();

		if (savedState != null) {
			mObjectList = (ArrayList<MutableAppData>) savedState;
			mFinishedLoading = true;
			// A direct call with a null intent skips the extra check, refreshes the lite flag and
			// starts a reload; the retained rows are reused by buildList, but no adapter exists
			// until the task finishes.
			mReceiver.onReceive(null, null);
			mApplicationsList.setVisibility(View.VISIBLE);
			mProgressLayout.setVisibility(View.INVISIBLE);
			mEmptyInfo.setVisibility(View.INVISIBLE);
		} else {
			// First start: the progress layout stays visible until the first load finishes.
			mApplicationsList.setVisibility(View.INVISIBLE);
			mProgressLayout.setVisibility(View.VISIBLE);
			mEmptyInfo.setVisibility(View.INVISIBLE);
		}

		mGetFullTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TabApplications.this, BuyPage.class);
				startActivity(intent);
			}
		});
		mAddNewApplication.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TabApplications.this, NewApplication.class);
				startActivity(intent);
			}
		});
		// Registered before the broadcast below is sent, so that broadcast reaches this receiver
		// and triggers the initial load; it carries no extra, so visibility is not changed by it.
		registerReceiver(mReceiver, new IntentFilter("com.renmeza.seal.backend.UPDATE_UI_EVENT"));

		Intent broadcast = new Intent("com.renmeza.seal.backend.UPDATE_UI_EVENT");
		sendBroadcast(broadcast);
	}
	@Override
	public Object onRetainNonConfigurationInstance() {
		// The list is passed on only once a load has finished; otherwise the next instance starts
		// from scratch.
		return (mFinishedLoading) ? mObjectList : null;
	}
	@Override
	public void onResume() {
		super.onResume();
		// Reapplies the lite limit, since the row count or licence may have changed while paused.
		adjustUI2LicenseState();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		mFinishedLoading = false;
		// Pairs with the registration in onCreate.
		unregisterReceiver(mReceiver);
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// The menu is rebuilt every time it is prepared, so earlier items are cleared first to
		// avoid duplicates.
		menu.clear();

		if (mSelectMode) {
			menu.add(0, OPTION_MENU_ITEM_ONE, 0, R.string.menu_item_cancel).setIcon(
					android.R.drawable.ic_menu_close_clear_cancel);
			menu.add(0, OPTION_MENU_ITEM_TWO, 0, R.string.menu_item_finish).setIcon(
					android.R.drawable.ic_menu_save);

			// Returning early keeps Finish enabled when at least one row is checked; only when
			// none is checked does the loop fall through to disable it.
			for (int i = 0; i < mSelectModeData.size(); i++) {
				if (mSelectModeData.valueAt(i)) {
					return true;
				}
			}
			menu.findItem(OPTION_MENU_ITEM_TWO).setEnabled(false);
		} else {
			menu.add(0, OPTION_MENU_ITEM_ONE, 0, R.string.menu_item_preferences).setIcon(
					android.R.drawable.ic_menu_preferences);
			menu.add(0, OPTION_MENU_ITEM_TWO, 0, R.string.menu_item_select).setIcon(
					R.drawable.start_select);
			// Queries the service each time; Select is disabled only for a non-null empty result,
			// so a null result leaves it enabled.
			List<MutableAppData> listApplicationData = ((AppServiceConn) getApplicationContext()).queryAllApplications();

			if (listApplicationData != null && listApplicationData.size() == 0) {
				menu.findItem(OPTION_MENU_ITEM_TWO).setEnabled(false);
			}
		}
		return true;
	}
	/* Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case OPTION_MENU_ITEM_ONE:
			{
				if (!mSelectMode) {
					Intent intent = new Intent(this, ApplicationPreferences.class);
					startActivity(intent);
				} else {
					mSelectMode = false;
					// Cancel leaves select mode without clearing the flags (they are cleared on
					// the next entry); the reload recreates the rows so markers hide and
					// long-click returns.
					new ApplicationListAsyncTask().execute();
				}
				break;
			}
			case OPTION_MENU_ITEM_TWO:
			{
				if (!mSelectMode) {
					Toast.makeText(getApplicationContext(), R.string.tab_applications_select_message,
							Toast.LENGTH_LONG).show();
					mSelectModeData.clear();
					mSelectMode = true;
					// A reload is needed because createHolder wires long-click only outside select
					// mode and bindHolder swaps status icons for markers.
					new ApplicationListAsyncTask().execute();
				} else {
					AlertDialog.Builder dialog = new AlertDialog.Builder(this);
					dialog.setTitle(R.string.context_menu_title);
					// Three bulk actions whose positions 0, 1 and 2 are tested in onClick below.
					dialog.setItems(new String[] {
							getString(R.string.tab_applications_context_stateauto),
							getString(R.string.context_menu_changepass),
							getString(R.string.context_menu_remove) },
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Collects only hash codes whose flag is true, skipping rows
									// that were checked and then unchecked.
									ArrayList<Integer> listHashCodes = new ArrayList<Integer>(mSelectModeData.size());

									for (int i = 0; i < mSelectModeData.size(); i++) {
										if (mSelectModeData.valueAt(i))
											listHashCodes.add(mSelectModeData.keyAt(i));
									}
									// Automatic state is refused for the whole batch if any
									// selected row has an assigned count below 1; quantity 2 picks
									// the plural message.
									if (which == 0) {
										for (MutableAppData appData : mObjectList) {
											if (listHashCodes.contains(appData.getIntentHashCode())) {
												if (appData.getAssignedCount() < 1) {
													Toast.makeText(TabApplications.this,
															getResources().getQuantityString(
																	R.plurals.tab_applications_plurals_not_assigned, 2),
															Toast.LENGTH_LONG).show();
													return;
												}
											}
										}
										((AppServiceConn) getApplicationContext()).setApplicationsState(true, listHashCodes,
												false, true);
										// After the service call, select mode ends and the
										// broadcast reloads the list in normal mode.
										mSelectMode = false;
										Intent broadcast = new Intent("com.renmeza.seal.backend.UPDATE_UI_EVENT");
										sendBroadcast(broadcast);
									} else if (which == 1) {
										// Bulk pass change; select mode ends only in
										// onActivityResult when ChoosePass returns OK.
										Intent intent = new Intent(TabApplications.this, ChoosePass.class);
										Bundle bundle = new Bundle();
										bundle.putIntegerArrayList("com.renmeza.seal.ui.EXTRA_INTENT_ARRAYLIST", listHashCodes);
										intent.putExtra("com.renmeza.seal.ui.EXTRA_BUNDLE_INTENT_LIST", bundle);
										intent.putExtra("com.renmeza.seal.ui.EXTRA_STARTED_DURING_TUTORIAL", false);
										startActivityForResult(intent, REQUEST_CHOOSE_PASS);
									} else if (which == 2) {
										// Removal first asks for confirmation; removeApplications
										// ends select mode only if the user agrees.
										removeApplications(listHashCodes);
									}
								}
							});
					dialog.setNegativeButton(R.string.button_cancel, null);
					dialog.show();
				}
				break;
			}
			default:
			{
				return super.onOptionsItemSelected(item);
			}
		}
		return true;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled ChoosePass keeps select mode and the current selection.
		if (requestCode == REQUEST_CHOOSE_PASS && resultCode == RESULT_OK) {
			mSelectMode = false;
			new ApplicationListAsyncTask().execute();
		}
	}
	/**
	 * Outside select mode a tap inverts the row's state, forces it to manual (unlinked) and writes
	 * that single row to the service; in select mode it only flips the checked flag. Example: an
	 * active linked row becomes inactive and unlinked. The same object is returned and the caller
	 * rebinds its row.
	 */
	private MutableAppData onListItemClick(MutableAppData app) {
		if (!mSelectMode) {
			boolean state;

			List<Integer> listHashCode = new ArrayList<Integer>(1);
			listHashCode.add(app.getIntentHashCode());
			state = !app.getState();
			app.setLinked(false);
			app.setState(state);
			((AppServiceConn) getApplicationContext()).setApplicationsState(true, listHashCode,
					state, false);
		} else {
			// SparseBooleanArray.get returns false for a missing key, so the first tap on a row
			// checks it.
			boolean state = !mSelectModeData.get(app.getIntentHashCode());

			mSelectModeData.put(app.getIntentHashCode(), state);
		}
		return app;
	}
	/**
	 * Opens a four-item dialog for one row: view details, switch between automatic and manual,
	 * change pass, remove; the second label depends on whether the row is linked.
	 */
	private MutableAppData onListItemLongClick(final MutableAppData app) {
		final ArrayList<Integer> listHashCode = new ArrayList<Integer>(1);

		listHashCode.add(app.getIntentHashCode());

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.context_menu_title);

		String[] actions;

		if (!app.getLinked()) {
			actions = new String[] {
					getString(R.string.tab_applications_context_view),
					getString(R.string.tab_applications_context_stateauto),
					getString(R.string.context_menu_changepass), getString(R.string.context_menu_remove) };
		} else {
			actions = new String[] {
					getString(R.string.tab_applications_context_view),
					getString(R.string.tab_applications_context_statemanual),
					getString(R.string.context_menu_changepass), getString(R.string.context_menu_remove) };
		}
		dialog.setItems(actions, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					new ApplicationDetails(TabApplications.this, app).show();
				} else if (which == 1) {
					// Switching to automatic requires at least one assignment; the state then
					// comes from isActiveBySituations, and quantity 1 picks the singular message.
					if (!app.getLinked()) {
						if (app.getAssignedCount() < 1) {
							Toast.makeText(TabApplications.this,
									getResources().getQuantityString(R.plurals.tab_applications_plurals_not_assigned, 1),
									Toast.LENGTH_LONG).show();
							return;
						}

						app.setLinked(true);
						app.setState(app.isActiveBySituations());
					} else {
						app.setLinked(false);
					}
					((AppServiceConn) getApplicationContext()).setApplicationsState(true, listHashCode,
							app.getState(), app.getLinked());
					mAdapter.notifyDataSetChanged();
				} else if (which == 2) {
					// Unlike the bulk path this starts ChoosePass without a result, so no reload
					// follows its return.
					Intent intent = new Intent(TabApplications.this, ChoosePass.class);
					Bundle bundle = new Bundle();
					bundle.putIntegerArrayList("com.renmeza.seal.ui.EXTRA_INTENT_ARRAYLIST", listHashCode);
					intent.putExtra("com.renmeza.seal.ui.EXTRA_BUNDLE_INTENT_LIST", bundle);
					intent.putExtra("com.renmeza.seal.ui.EXTRA_STARTED_DURING_TUTORIAL", false);
					startActivity(intent);
				} else if (which == 3) {
					// The broadcast goes out as soon as the confirmation dialog is shown;
					// removeApplications sends another after the user confirms.
					removeApplications(listHashCode);
					Intent broadcast = new Intent("com.renmeza.seal.backend.UPDATE_UI_EVENT");
					sendBroadcast(broadcast);
				}
			}
		});
		dialog.show();
		return app;
	}
	/**
	 * Lite mode caps the list: with 2 or more rows the add button is disabled and shows the limit
	 * text, with 0 or 1 it stays enabled; the full version always enables it and hides the
	 * indicator.
	 */
	private void adjustUI2LicenseState() {
		if (mLiteVersion) {
			mLightIndicator.setVisibility(View.VISIBLE);
			if (mObjectList.size() >= 2) {
				mAddNewApplication.setEnabled(false);
				mAddNewApplication.setText(R.string.light_version_limit_reached);
			} else {
				mAddNewApplication.setEnabled(true);
				mAddNewApplication.setText(R.string.tab_applications_add);
			}
		} else {
			mAddNewApplication.setEnabled(true);
			mAddNewApplication.setText(R.string.tab_applications_add);
			mLightIndicator.setVisibility(View.GONE);
		}
	}
	private void removeApplications(final ArrayList<Integer> listHashCodes) {
		AlertDialog.Builder confirmRemove = new AlertDialog.Builder(this);
		confirmRemove.setTitle(R.string.tab_applications_confirm_remove_title);
		// The count both selects the plural form and fills it in, e.g. 3 selects "many" wording
		// showing 3.
		int count = listHashCodes.size();
		confirmRemove.setMessage(getResources().getQuantityString(
				R.plurals.tab_applications_plurals_remove_message, count, count));
		confirmRemove.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((AppServiceConn) getApplicationContext()).removeApplications(listHashCodes);
				mSelectMode = false;
				Intent broadcast = new Intent("com.renmeza.seal.backend.UPDATE_UI_EVENT");
				sendBroadcast(broadcast);
			}
		});
		confirmRemove.setNegativeButton(R.string.button_no, null);
		confirmRemove.show();
	}

	/**
	 * Builds the row list off the UI thread and replaces mObjectList; onPostExecute then shows it
	 * on the UI thread.
	 */
	private class ApplicationListAsyncTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			buildList();
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			// This is run on the UI Thread

			mFinishedLoading = true;
			// A new adapter each time, because buildList replaces the list reference rather than
			// changing the old one.
			mAdapter = new MyClickableListAdapter(TabApplications.this,
					R.layout.tab_applications_row, mObjectList);
			mApplicationsList.setAdapter(mAdapter);

			// Try to clean up ASAP 
			System.gc();

			// An empty result shows the empty notice instead of the list; the progress layout is
			// hidden in both cases.
			if (mObjectList.size() > 0) {
				mApplicationsList.setVisibility(View.VISIBLE);
				mEmptyInfo.setVisibility(View.INVISIBLE);
			} else {
				mApplicationsList.setVisibility(View.INVISIBLE);
				mEmptyInfo.setVisibility(View.VISIBLE);
			}
			mProgressLayout.setVisibility(View.INVISIBLE);

			adjustUI2LicenseState();
		}
		/**
		 * Rebuilds mObjectList from the service result, matching existing rows through contains
		 * and indexOf and so through MutableAppData's equals; a null result leaves an empty list.
		 */
		private void buildList() {
			// Build application list
			ArrayList<MutableAppData> listApps = new ArrayList<MutableAppData>();
			PackageManager pm = getPackageManager();

			List<MutableAppData> listApplicationData = ((AppServiceConn) getApplicationContext()).queryAllApplications();

			if (listApplicationData != null) {
				for (MutableAppData application : listApplicationData) {
					// New entries get their label and icon resolved through the PackageManager;
					// entries already shown keep their object and only take the fresh state,
					// linked flag and counts.
					if (!mObjectList.contains(application)) {
						Intent intent = application.getIntent();
						String packageName = intent.getComponent().getPackageName();
						String packageClassName = intent.getComponent().getClassName();
						ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);

						// An entry whose intent no longer resolves to an activity is left out of
						// the list.
						if (resolveInfo != null) {
							CharSequence resolvedLabel = resolveInfo.loadLabel(pm);

							// Label fallback order: the resolved activity label, then the
							// application label of its package, then "package/class".
							if (resolvedLabel == null) {
								try {
									PackageInfo pi = pm.getPackageInfo(packageName, 0);

									if (pi != null) {
										resolvedLabel = pm.getApplicationLabel(pi.applicationInfo);
									}
								} catch (PackageManager.NameNotFoundException e) {
									// Fall back to the component name below
								}
								// If still null 
								if (resolvedLabel == null) {
									// Example: package "pkg" and class "pkg.Main" give the label
									// "pkg/pkg.Main".
									resolvedLabel = new StringBuilder(String.valueOf(packageName)).append("/").append(
											packageClassName).toString();
								}
							}
							application.setAppLabel(resolvedLabel.toString());
							application.setAppIcon(Utils.drawableToBitmap(resolveInfo.loadIcon(pm)));
							listApps.add(application);
						}
					} else {
						MutableAppData app = mObjectList.get(mObjectList.indexOf(application));

						app.setState(application.getState());
						app.setLinked(application.getLinked());
						app.setAssignedCount(application.getAssignedCount());
						app.setActiveCount(application.getActiveCount());
						listApps.add(app);
					}
				}

				// Rows are ordered by label, ignoring case.
				Collections.sort(listApps, new Comparator<MutableAppData>() {
					@Override
					public int compare(MutableAppData data1, MutableAppData data2) {
						return data1.getAppLabel().compareToIgnoreCase(data2.getAppLabel());
					}
				});
				mObjectList = listApps;
			} else {
				mObjectList = listApps;
			}
		}
	}

	/**
	 * Holder for views of each row
	 * 
	 */
	static class MyViewHolder extends ClickableListAdapter.ViewHolder {
		/**
		 * Views of one row; marker is the select-mode check mark.
		 */
		ImageView icon;
		TextView label;
		ImageView state;
		ImageView stateLinked;
		ImageView marker;

		public MyViewHolder(ImageView icon, TextView label, ImageView state, ImageView stateLinked,
				ImageView mark) {
			super();
			this.icon = icon;
			this.label = label;
			this.state = state;
			this.stateLinked = stateLinked;
			this.marker = mark;
		}
	}

	/**
	 * Custom {@linkplain ClickableListAdapter} that uses a custom layout for each item.
	 * <p>
	 * This adapter caches references to the different views of a row
	 * (using the ViewHolder pattern).
	 * 
	 */
	private class MyClickableListAdapter extends ClickableListAdapter {
		public MyClickableListAdapter(Context context, int viewid, List<MutableAppData> objects) {
			super(context, viewid, objects);
		}
		@Override
		protected void bindHolder(ViewHolder holder) {
			// Draws the icon, label and on/off state, the single or multiple link icon for linked
			// rows by assigned count, and the check mark, then shows either the mark or the status
			// icons depending on select mode.
			MyViewHolder myviewholder = (MyViewHolder) holder;
			MutableAppData mydata = (MutableAppData) myviewholder.data;

			myviewholder.icon.setImageBitmap(mydata.getAppIcon());
			myviewholder.label.setText(mydata.getAppLabel());

			if (mydata.getState())
				myviewholder.state.setImageBitmap(mStateActive);
			else
				myviewholder.state.setImageBitmap(mStateInactive);

			if (mydata.getLinked()) {

				// Count 1 gives the single-link icon and counts above 1 the multiple-link icon.
				if (mydata.getAssignedCount() == 1) {
					myviewholder.stateLinked.setImageBitmap(mStateSingleLink);
				} else if (mydata.getAssignedCount() > 1) {
					myviewholder.stateLinked.setImageBitmap(mStateMultipleLink);
				}
			} else {
				myviewholder.stateLinked.setImageBitmap(null);
			}
			// The mark reflects the row's flag even while hidden, so it is already right when
			// select mode starts.
			myviewholder.marker.setBackgroundResource((mSelectModeData.get(mydata.getIntentHashCode())) ? R.drawable.btn_mark_on : R.drawable.btn_mark_off);

			if (!mSelectMode) {
				myviewholder.marker.setVisibility(View.GONE);
				myviewholder.state.setVisibility(View.VISIBLE);
				myviewholder.stateLinked.setVisibility(View.VISIBLE);
			} else {
				myviewholder.marker.setVisibility(View.VISIBLE);
				myviewholder.state.setVisibility(View.GONE);
				myviewholder.stateLinked.setVisibility(View.GONE);
			}
		}
		@Override
		protected ViewHolder createHolder(View v) {
			// Looks up the row's views once and stores them in the holder, so bindHolder needs no
			// further lookups.
			ImageView icon = (ImageView) v.findViewById(R.id.tab_applications_row_icon);
			TextView label = (TextView) v.findViewById(R.id.tab_applications_row_label);
			ImageView state = (ImageView) v.findViewById(R.id.tab_applications_row_state);
			ImageView stateLinked = (ImageView) v.findViewById(R.id.tab_applications_row_state_linked);
			ImageView mark = (ImageView) v.findViewById(R.id.tab_applications_row_mark);
			ViewHolder vh = new MyViewHolder(icon, label, state, stateLinked, mark);

			// A tap runs onListItemClick and then rebinds only this row to show the new state or
			// mark.
			v.setOnClickListener(new ClickableListAdapter.OnClickListener(vh) {
				@Override
				public void onClick(View v, ViewHolder viewHolder) {
					MyViewHolder mvh = (MyViewHolder) viewHolder;
					MutableAppData mydata = (MutableAppData) mvh.data;
					onListItemClick(mydata);
					MyClickableListAdapter.this.bindHolder(viewHolder);
				}
			});

			// Long-click is decided when the row view is created, which is why entering or leaving
			// select mode reloads with a new adapter.
			if (!mSelectMode) {
				v.setOnLongClickListener(new ClickableListAdapter.OnLongClickListener(vh) {

					@Override
					public void onLongClick(View v, ViewHolder viewHolder) {
						MyViewHolder mvh = (MyViewHolder) viewHolder;
						MutableAppData mydata = (MutableAppData) mvh.data;
						onListItemLongClick(mydata);
					}
				});
			} else {
				v.setOnLongClickListener(null);
			}
			// Gives each row the platform's list selector as its background.
			v.setBackgroundDrawable(TabApplications.this.getResources().getDrawable(
					android.R.drawable.list_selector_background));
			return vh;
		}
	}
}
