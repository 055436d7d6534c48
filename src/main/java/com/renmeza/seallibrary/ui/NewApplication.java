/*
 * Lets the user tick launcher activities that the service does not list yet and hand them over,
 * either as plain applications or tied to one chosen situation. onCreate starts
 * InstalledAppsAsyncTask, which fills mObjectList off the UI thread. onPostExecute then binds that
 * list to MyClickableListAdapter and swaps the progress layout for the list. Row taps and checkbox
 * taps both flip MyData.enabled, and the Add button reads those flags to build parallel lists of
 * intents and labels. The loaded list survives a configuration change through
 * onRetainNonConfigurationInstance, and the static finishedLoading flag keeps Add inactive until
 * loading is done.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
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
import java.util.Map;
import java.util.TreeMap;

/**
 * This Activity is for selecting which application to release next (for the chosen situation).
 */
public class NewApplication extends Activity implements AdapterView.OnItemClickListener {	
	/**
	 * One list row: label and icon for display, enabled as the tick state, and the launcher intent
	 * that identifies the app to the service.
	 */
	private static class MyData {
		public MyData(String l, Bitmap i, boolean enable, Intent in){
			label = l;
			icon = i;
			enabled = enable;
			intent = in;
		}
		
		String label;
		Bitmap icon;
		boolean enabled;
		Intent intent;
	}
	
	/**
	 * Holds the three views of a row; createHolder builds it and bindHolder fills it.
	 */
	static class MyViewHolder extends ClickableListAdapter.ViewHolder{
		public MyViewHolder(TextView t, ImageView i, CheckBox cb){
			text = t;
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
	
		/**
		 * Copies the row's MyData, read from the holder's data field, into its views; the checkbox
		 * shows the current enabled flag, so a toggle made by onItemClick appears on the next
		 * bind.
		 */
		@Override
		protected void bindHolder(ViewHolder h) {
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
			// The checkbox is taken as the third child of the row root, so
			// clickable_application_row must be a RelativeLayout with the checkbox at index 2, or
			// the casts fail.
			CheckBox checkbox = (CheckBox) ((RelativeLayout) v).getChildAt(2);
			ViewHolder vh = new MyViewHolder(text, icon, checkbox);
			
			//OnClickListener used on the CheckBox
			checkbox.setOnClickListener(new ClickableListAdapter.OnClickListener(vh) {			
				@Override
				public void onClick(View view, ViewHolder viewholder) {
					MyViewHolder mvh = (MyViewHolder) viewholder;
					MyData mydata = (MyData) mvh.data;
					// Sets the checkbox directly instead of notifying the adapter, so the tapped
					// row updates without a full list rebind.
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
			// Runs on a background thread and gets one ResolveInfo per launcher activity, so an
			// app with two launcher activities yields two rows.
			PackageManager pm = getPackageManager();
			Intent mainIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> resolves = pm.queryIntentActivities(mainIntent, 0);
			// A null result is treated below as nothing taken yet, so every launcher activity is
			// shown.
			List<MutableAppData> listHashCodes = ((AppServiceConn) getApplicationContext()).queryAllApplications();		

			// The list is filled only here, and the adapter is built on it once the task ends.
			mObjectList.clear();
			for (ResolveInfo r : resolves) {
				if (! r.activityInfo.applicationInfo.packageName.equals(Version.getMainPackage())){ //dont include the SEAL core
					Intent start = new Intent (Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
					start.setComponent( new ComponentName (r.activityInfo.applicationInfo.packageName, r.activityInfo.name) );
					// The probe carries only the intent's filterHashCode; whether contains() finds
					// a match depends on how MutableAppData.equals compares entries.
					MutableAppData data = new MutableAppData(null, start.filterHashCode(), false, false, 0, 0);
					if (listHashCodes == null || !listHashCodes.contains(data)){ //only show not-yet-taken (-> configured) ones!				
						// Icons and labels are loaded only for the rows that will actually be
						// shown.
						Bitmap icon = Utils.drawableToBitmap(r.loadIcon(pm));
						CharSequence label = r.loadLabel(pm);
						mObjectList.add(new MyData(label.toString(), icon, false, start));
					}
				}
			}
			
			// The sort ignores case, so "camera" comes after "Calendar" and before "Clock" rather
			// than after every capitalised label.
			Collections.sort(mObjectList, new Comparator<MyData>() {
				@Override
				public int compare(MyData first, MyData second) {
					return first.label.compareToIgnoreCase(second.label);
				}});
			
			return null;
		}
	
		@Override
	    protected void onPostExecute(Void result) {
			// Runs on the UI thread after doInBackground; setting the flag first lets Add and
			// onRetainNonConfigurationInstance use the list from here on.
			finishedLoading = true;
			
			adapter = new MyClickableListAdapter(NewApplication.this, R.layout.clickable_application_row, mObjectList);
			applicationsList.setAdapter(adapter);
			applicationsList.setOnItemClickListener(NewApplication.this);			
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
	private Spinner spinner;
	
	private List<MyData> mObjectList = new ArrayList<MyData>();
	/**
	 * Maps situation id to label; the TreeMap keeps ids sorted, so its values and keys line up
	 * with spinner positions.
	 */
	private Map<Integer, String> situations = new TreeMap<Integer, String>(); 
	private MyClickableListAdapter adapter;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_application);
		
		//find the views from XML
		applicationsList = (ListView) findViewById(R.id.new_application_applications);
		progressLayout = (LinearLayout) findViewById(R.id.new_application_progress);
		spinner = (Spinner) findViewById(R.id.new_application_situations);
		
		// Non-null only when the previous instance handed over its finished list, so after a
		// rotation the list is reused with its tick states instead of being reloaded.
		Object object = getLastNonConfigurationInstance();
		if (object == null){//if it came here -> load the data, return for onRetainNonConfigurationInstance
			progressLayout.setVisibility(View.VISIBLE);
			applicationsList.setVisibility(View.GONE);
			asyncTask = new InstalledAppsAsyncTask();
			asyncTask.execute();  //load async
		} else {
			mObjectList = (List<MyData>) object;
			finishedLoading = true;
			
			adapter = new MyClickableListAdapter(NewApplication.this, R.layout.clickable_application_row, mObjectList);
			applicationsList.setAdapter(adapter);
			applicationsList.setOnItemClickListener(NewApplication.this);			
			progressLayout.setVisibility(View.GONE);
			applicationsList.setVisibility(View.VISIBLE);
		}
		
		//query situation and configure spinner
		List<String> listSituations = ((AppServiceConn)getApplicationContext()).queryAllSituations();
		if (listSituations != null && listSituations.size() > 0){
			for (String out : listSituations){
				// Each entry is read as id:label; split[1] keeps only the text before any second
				// colon, and a non-numeric id throws NumberFormatException.
				String[] split = out.split(":");
				situations.put(Integer.valueOf(split[0]), split[1]);
			}
		} 
		// Put after the loop, so id 0 always maps to the none label. Example: entries "3:Work" and
		// "1:Home" give {0=none, 1=Home, 3=Work}, shown in that order.
		situations.put(0, getString(R.string.new_application_spinner_none));
		ArrayAdapter<String> sAdapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_item, situations.values().toArray(new String[]{}));
		sAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(sAdapter);	
		// Position 0 is the none entry, so by default the apps are added without a situation.
		spinner.setSelection(0);
			
		//configure the OnClickListener for Button Add
		Button setAdd = (Button) findViewById(R.id.new_application_add);
		setAdd.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The list is read only once the background load has built it
				if (! finishedLoading) return;
				// Parallel lists: listLabels.get(i) is the label of listIntents.get(i).
				List<Intent> listIntents = new ArrayList<Intent>();
				List<String> listLabels = new ArrayList<String>();
				for (MyData data : mObjectList){				
					if (data.enabled){
						listIntents.add(data.intent);
						listLabels.add(data.label);
					}
				}				
				if (listIntents.size() <= 0) {
					Toast toast = Toast.makeText(NewApplication.this, getString(R.string.new_application_no_chosen), Toast.LENGTH_LONG);
					toast.show();
				} else {
					if (Version.isLiteVersion(NewApplication.this)){ //check if tries to add more than lite-limit allows!
						//first check how many are already in in the list
						List<MutableAppData> data = ((AppServiceConn)getApplicationContext()).queryAllApplications();
						// Example: with one app already registered, allowed is 1, so three ticked
						// apps are cut to the first in list order.
						int allowed = 2 - data.size(); //the lite version allows at most 2 applications
						// With no room left, the click does nothing: no toast, and the activity
						// stays open.
						if (allowed <= 0) return;
						//decrease the pending lists!
						int size = listIntents.size();
						listIntents = listIntents.subList(0, size < allowed ? size : allowed);
						listLabels = listLabels.subList(0, size < allowed ? size : allowed);
					}
					// INVALID_POSITION is returned when the spinner has no selection; it is
					// handled like the none entry.
					int selectedindex = spinner.getSelectedItemPosition();
					if (selectedindex == 0 || selectedindex == Spinner.INVALID_POSITION) { //no situation chosen (or none selectable) -> just add the applications
						((AppServiceConn)getApplicationContext()).addNewApplications(listIntents, false, false, null, false);
						//take hash codes 
						List<Integer> hashes = new ArrayList<Integer>(listIntents.size());
						// The service receives filterHashCode values, the same identity the
						// background task uses for its taken check.
						for (Intent i : listIntents) hashes.add(i.filterHashCode());
						((AppServiceConn)getApplicationContext()).setApplicationsState(true, hashes, true, false);
					}
					else {
						// keySet() and values() of the same unchanged TreeMap iterate in id order,
						// "none" (0) first, so the spinner position picks the id of the shown label.
						Integer situationId = situations.keySet().toArray(new Integer[] {})[selectedindex];						
						((AppServiceConn)getApplicationContext()).assignIntentsWithSituation(listIntents, listLabels, situationId, false);
					}
					//notify the UI about the new applications
					Intent intent = new Intent("com.renmeza.seal.backend.UPDATE_UI_EVENT");
					// The count is read after any lite trimming, so it matches what was sent to
					// the service.
					intent.putExtra("com.renmeza.seal.INTENT_EXTRA_NUMBER", listIntents.size());
					sendBroadcast(intent);	
					
					finish();
				}
			}
		});	
						
		//configure the OnClickListener for Button Cancel
		Button setCancel = (Button) findViewById(R.id.new_application_cancel);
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
		// cancel(true) may interrupt the background thread; the flag check skips a task that has
		// already finished.
		if (! finishedLoading && asyncTask != null){
			asyncTask.cancel(true); //if not already finished!	
		}	
		// Reset so that the next launch stays inactive until its own load finishes.
		finishedLoading = false;
	}
	
	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
		// A tap anywhere on the row toggles the same flag as the checkbox; notifyDataSetChanged
		// makes bindHolder redraw the checkbox.
		MyData mydata = (MyData) adapter.getItem(position);
		mydata.enabled = ! mydata.enabled ;		
		adapter.notifyDataSetChanged();
	}
}
