/*
 * Lets the user name a situation and tick the launcher activities that belong to it. It creates a
 * new situation, or edits an existing one when started with the edit extras. onCreate reads the
 * extras first and fills hashes with the situation's current intent hash codes, then starts
 * InstalledAppsAsyncTask, which builds mObjectList with already-assigned apps ticked and placed
 * first. Rows and checkboxes toggle MyData.enabled; the Add button collects the ticked entries,
 * applies the lite limit only to apps not yet registered, and passes them to the service. The
 * loaded list is kept across configuration changes, and the static finishedLoading flag keeps Add
 * inactive until loading ends.
 */
package com.renmeza.seallibrary.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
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

/**
 * This Activity is for selecting the applications for the created situation.
 */
public class NewSituation extends Activity implements AdapterView.OnItemClickListener {	
	/**
	 * One list row: label and icon for display, enabled as the tick state, and the launcher intent
	 * that identifies the app to the service.
	 */
	static class MyData {
		String label;
		Bitmap icon;
		boolean enabled;
		Intent intent;
		
		public MyData(String l, Bitmap i, boolean enable, Intent in){
			label = l;
			icon = i;
			enabled = enable;
			intent = in;
		}
	}
	
	/**
	 * Holds the three views of a row; createHolder builds it and bindHolder fills it.
	 */
	static class MyViewHolder extends ClickableListAdapter.ViewHolder{
		public MyViewHolder(TextView te, ImageView i, CheckBox cb){
			text = te;
			image = i;
			checkbox = cb;
		}
		
		TextView text;
		ImageView image;
		CheckBox checkbox;
	}
	
	private class MyClickableListAdapter extends ClickableListAdapter{
		
		public MyClickableListAdapter(Context context, int viewid, List<MyData> objects) {
			super(context, viewid, objects);
		}
	
		@Override
		protected void bindHolder(ViewHolder h) {
			// The row's MyData comes from the holder's data field; the checkbox mirrors enabled,
			// so toggles from onItemClick show on the next bind.
			MyViewHolder myviewholder = (MyViewHolder) h;
			MyData mydata = (MyData) myviewholder.data;
			myviewholder.text.setText(mydata.label);
			myviewholder.image.setImageBitmap(mydata.icon);
			myviewholder.checkbox.setChecked(mydata.enabled);
		}

		@Override
		protected ViewHolder createHolder(View v) {
			TextView text = (TextView) v.findViewById(R.id.newsituation_row_label);
			ImageView icon = (ImageView) v.findViewById(R.id.newsituation_row_icon);
			// The checkbox is taken as the third child of the row root, so the row layout must be
			// a RelativeLayout with the checkbox at index 2, or the casts fail.
			CheckBox checkbox = (CheckBox) ((RelativeLayout) v).getChildAt(2);
			ViewHolder vh = new MyViewHolder(text, icon, checkbox);
			
			//OnClickListener used on the CheckBox
			checkbox.setOnClickListener(new ClickableListAdapter.OnClickListener(vh) {			
				@Override
				public void onClick(View v, ViewHolder viewholder) {
					MyViewHolder mvh = (MyViewHolder) viewholder;
					MyData mydata = (MyData) mvh.data;
					// Updates the checkbox directly, so the tapped row changes without notifying
					// the adapter.
					mydata.enabled = !mydata.enabled;			
					mvh.checkbox.setChecked(mydata.enabled);
				}
			});
			
			return vh;
		}
	}
	
	private class InstalledAppsAsyncTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Runs on a background thread and gets one ResolveInfo per launcher activity.
			PackageManager pm = getPackageManager();
			Intent mainIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> resolves = pm.queryIntentActivities(mainIntent, 0);

			// The list is filled only here, and the adapter is built on it once the task ends.
			mObjectList.clear();
			List<MyData> enabled = new ArrayList<MyData>();
			List<MyData> disabled = new ArrayList<MyData>();
			for (ResolveInfo r : resolves) {
				if (! r.activityInfo.applicationInfo.packageName.equals(Version.getMainPackage())){ //dont include the SEAL core
					Bitmap icon = Utils.drawableToBitmap(r.loadIcon(pm));
					CharSequence label = r.loadLabel(pm);
					Intent start = new Intent (Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
					start.setComponent( new ComponentName (r.activityInfo.applicationInfo.packageName, r.activityInfo.name) );
							
					// editMode and hashes are set in onCreate before the task starts. Example:
					// with hashes [h1], the intent whose filterHashCode is h1 starts ticked in the
					// enabled group.
					if (editMode){
						// hashes holds Integer objects, so contains matches by value after the int
						// is boxed.
						if (hashes.contains(start.filterHashCode())) enabled.add(new MyData(label.toString(), icon, true, start));
						else disabled.add(new MyData(label.toString(), icon, false, start));
					}
					else disabled.add(new MyData(label.toString(), icon, false, start));
				}
			}
			
			// Each group is sorted on its own, by label and ignoring case.
			Collections.sort(enabled, new Comparator<MyData>() {
				@Override
				public int compare(MyData first, MyData second) {
					return first.label.compareToIgnoreCase(second.label);
				}});
			Collections.sort(disabled, new Comparator<MyData>() {
				@Override
				public int compare(MyData first, MyData second) {
					return first.label.compareToIgnoreCase(second.label);
				}});
			
			// Adding enabled before disabled keeps the situation's current apps at the top.
			mObjectList.addAll(enabled);
			mObjectList.addAll(disabled);
			
			return null;
		}
	
		@Override
	    protected void onPostExecute(Void result) {
			// Runs on the UI thread after doInBackground; from here on Add and
			// onRetainNonConfigurationInstance may use the list.
			finishedLoading = true;
			
			adapter = new MyClickableListAdapter(NewSituation.this, R.layout.clickable_application_row, mObjectList);
			applicationsList.setAdapter(adapter);
			applicationsList.setOnItemClickListener(NewSituation.this);
			
			progressLayout.setVisibility(View.GONE);
			applicationsList.setVisibility(View.VISIBLE);
		}
	}
		
	/**
	 * Static, so one value is shared by all instances of this activity; it is true once
	 * mObjectList holds a complete load.
	 */
	private static boolean finishedLoading = false;
	private InstalledAppsAsyncTask asyncTask = null;
	
	private ListView applicationsList;
	private LinearLayout progressLayout;
	
	private List<MyData> mObjectList = new ArrayList<MyData>();
	private MyClickableListAdapter adapter;
	
	/**
	 * filterHashCode values of the intents already assigned to the edited situation; empty in
	 * create mode.
	 */
	private List<Integer> hashes = new ArrayList<Integer>();
	private boolean editMode = false;
	/**
	 * Read only in edit mode.
	 */
	private int situationId = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_situation);
		
		//first check if it is called by editing situation
		Bundle bundle = getIntent().getExtras();
		if (bundle != null){
			// getBoolean returns false when the key is missing, so extras without it open the
			// activity in create mode.
			editMode = bundle.getBoolean("com.renmeza.seal.ui.EXTRA_EDIT_SITUATION");
			if (editMode){
				situationId = bundle.getInt("com.renmeza.seal.ui.EXTRA_EDIT_SITUATION_ID");
				//fill the situation label
				EditText situationName = (EditText) findViewById(R.id.new_situationName);
				situationName.setText(bundle.getString("com.renmeza.seal.ui.EXTRA_EDIT_SITUATION_LABEL"));
				//store the settings ...
				List<Integer> intents = ((AppServiceConn)getApplicationContext()).queryAllSituationIntents(situationId);
				if (intents != null){
					for (int i : intents){
						hashes.add(Integer.valueOf(i));
					}
				}				
				//change the label of Save-Button
				Button setAdd = (Button) findViewById(R.id.new_situationAdd);
				// Only the caption changes; the listener set below serves both modes.
				setAdd.setText(R.string.button_save);
			}
		}
		
		//find the views from XML
		applicationsList = (ListView) findViewById(R.id.new_situationApplications);
		progressLayout = (LinearLayout) findViewById(R.id.new_situationProgress);
		
		// Non-null only when the previous instance returned its finished list, so after a rotation
		// the ticks are kept instead of being rebuilt from hashes.
		Object object = getLastNonConfigurationInstance();
		if (object == null){//if it came here -> load the data, return for onRetainNonConfigurationInstance
			progressLayout.setVisibility(View.VISIBLE);
			applicationsList.setVisibility(View.GONE);
			asyncTask = new InstalledAppsAsyncTask();
			asyncTask.execute();  //load async
		}
		else {
			mObjectList = (List<MyData>) object;
			finishedLoading = true;
			
			adapter = new MyClickableListAdapter(NewSituation.this, R.layout.clickable_application_row, mObjectList);
			applicationsList.setAdapter(adapter);
			applicationsList.setOnItemClickListener(NewSituation.this);						
			progressLayout.setVisibility(View.GONE);
			applicationsList.setVisibility(View.VISIBLE);
		}
						
		//configure the OnClickListener for Button Add
		Button setAdd = (Button) findViewById(R.id.new_situationAdd);
		setAdd.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The list is read only once the background load has built it
				if (! finishedLoading) return;
				EditText situationName = (EditText) findViewById(R.id.new_situationName);
				String name = situationName.getText().toString();
				// Only an exactly empty name is refused; a name made of spaces passes.
				if (! name.equals("")){					
					// Parallel lists: listLabels.get(i) is the label of listIntents.get(i).
					ArrayList<Intent> listIntents = new ArrayList<Intent>();
					ArrayList<String> listLabels = new ArrayList<String>();
					for (MyData data : mObjectList){				
						if (data.enabled){
							listIntents.add(data.intent);
							listLabels.add(data.label);
						}
					}				
					
					if (Version.isLiteVersion(NewSituation.this)){ //check if tries to add more than lite-limit allows!
						//first check how many are already in in the list
						List<MutableAppData> data = ((AppServiceConn)getApplicationContext()).queryAllApplications();
						// allowed can be zero or negative; then every new app is dropped, while
						// already registered ones still go through.
						int allowed = 2 - data.size(); //the lite version allows at most 2 applications
						//decrease the pending lists!
						ArrayList<Intent> subIntents = new ArrayList<Intent>();
						ArrayList<String> subLabels = new ArrayList<String>();
						int newApps = 0;
						for (int i = 0; i<listIntents.size(); i++){
							// Apps already registered do not count against the limit. Example: one
							// app registered, with A (registered), B and C ticked, gives allowed
							// 1, so A and B are kept and C is dropped.
							if (data.contains(new MutableAppData("", listIntents.get(i).filterHashCode(), false, false, 0, 0))){ //one of already taken, just use is!
								subIntents.add(listIntents.get(i));
								subLabels.add(listLabels.get(i));
							}
							else { //new one
								newApps++;
								if (newApps <= allowed){ //only while within the lite limit
									subIntents.add(listIntents.get(i));
									subLabels.add(listLabels.get(i));
								}
							}
						}
						listIntents = subIntents;
						listLabels = subLabels;
					}					

					// Edit mode hands the new name and the full ticked set to editSituation for
					// the existing id.
					if (editMode) ((AppServiceConn)getApplicationContext()).editSituation(name, listIntents, listLabels, situationId);
					else {
						int id = ((AppServiceConn)getApplicationContext()).createNewSituation(name);
						// An id of -1 skips the assignment, yet the broadcast and finish below
						// still run.
						if(id != -1) ((AppServiceConn)getApplicationContext()).assignIntentsWithSituation(listIntents, listLabels, id, true);
					}
					
					//notify the UI about the changed situation
					Intent intent = new Intent("com.renmeza.seal.backend.UPDATE_UI_EVENT");
					// The count is read after any lite trimming, so it matches what was sent to
					// the service.
					intent.putExtra("com.renmeza.seal.INTENT_EXTRA_NUMBER", listIntents.size());
					sendBroadcast(intent);	
					
					finish();
				}
				else {
					Toast toast = Toast.makeText(NewSituation.this, R.string.new_situation_no_name, Toast.LENGTH_LONG);
					toast.show();	
				}
			}
		});	
						
		//configure the OnClickListener for Button Cancel
		Button setCancel = (Button) findViewById(R.id.new_situationCancel);
		setCancel.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});	
	}
		
	@Override
    public Object onRetainNonConfigurationInstance() {
		// Returning null while loading makes the next instance start its own load.
		return finishedLoading ? mObjectList : null; //return null if not already finished
    }
	
	@Override 
	public void onDestroy(){
		super.onDestroy();	
		// cancel(true) may interrupt the background thread; a finished task is left alone.
		if (! finishedLoading && asyncTask != null) asyncTask.cancel(true); //if not already finished!	
		// Reset so that the next launch stays inactive until its own load finishes.
		finishedLoading = false;
	}
	
	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
		// A tap anywhere on the row toggles the same flag as the checkbox; notifyDataSetChanged
		// makes bindHolder redraw it.
		MyData mydata = (MyData) adapter.getItem(position);
		mydata.enabled = ! mydata.enabled ;		
		adapter.notifyDataSetChanged();
	}
}
