package com.renmeza.seallibrary.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.renmeza.seallibrary.AppServiceConn;
import com.renmeza.seallibrary.R;
import com.renmeza.seallibrary.tutorial.TutorialStart;
import com.renmeza.seallibrary.utils.Configuration;

/**
 * 
 * This activity lets the user choose the control method used for the authentication
 * of dangerous apps: the generic method or the root method.
 * It can be opened from the Seal preferences and during the tutorial.
 * 
 * If the root method is chosen, root access is requested first. If it
 * cannot be obtained, a dialog lets the user retry or use the generic method.
 */

public class ChooseControlMethod extends Activity {
	
	private ProgressDialog progress = null;
	private GetRootAccessAsyncTask rootTask = null;
	private boolean resultRoot = false;
	private boolean mStartedFromTutorial = false;
	
	/**
	 * This runs on the UI thread after a root attempt. It either stores "root" and finishes, or
	 * shows the retry dialog.
	 */
	Runnable runnable = new Runnable() {

	@Override
	public void run() {
			//Remove progress bar
			if(progress != null){
	    		progress.dismiss();
	    	}
			if(resultRoot){
				//Store and return the result
				Configuration.setControlMethod(ChooseControlMethod.this, "root");
				// RESULT_TUTORIAL_OK is also set by the tutorial's generic path. The non-tutorial
				// generic path finishes without setting a result.
				ChooseControlMethod.this.setResult(TutorialStart.RESULT_TUTORIAL_OK);
				//There is no more progress, finish the activity, return
				finish();
			}else{
				//Ask the user to try it again
				AlertDialog.Builder builder = new AlertDialog.Builder(ChooseControlMethod.this);
				// The dialog cannot be cancelled, so the user must either retry or switch to
				// generic.
				builder.setCancelable(false);
				builder.setTitle(R.string.main_control_retry_title);
				builder.setMessage(getString(R.string.main_control_retry_message));
				builder.setPositiveButton(R.string.main_control_btn_retry, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int itemIndex) {
						showRootProgressDialog();
						rootTask = new GetRootAccessAsyncTask();
						rootTask.execute();
					}
				});
				builder.setNegativeButton(R.string.main_control_btn_usenormal, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int itemIndex) {
						((RadioButton) findViewById(R.id.choose_control_method_generic)).setChecked(true);
					}
				});
				builder.show();
			}
		}
	};
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_control_method);
        
        //Status within the tutorial?
        final Bundle extras = getIntent().getExtras();
        if(extras != null){
        	// If the extra is missing, getBoolean returns false and the non-tutorial layout is
        	// used.
        	mStartedFromTutorial = extras.getBoolean("com.renmeza.seal.ui.EXTRA_STARTED_DURING_TUTORIAL");
        }
        
        //Restore the running root attempt after a configuration change
        Object data = getLastNonConfigurationInstance();
        if(data != null){
        	//Show a new dialog in this activity context; the attempt reports to this activity
        	rootTask = (GetRootAccessAsyncTask)data;
        	rootTask.activity = this;
        	showRootProgressDialog();
        }
        
        //Maybe hide and change buttons (for tutorial)
        if(this.mStartedFromTutorial){
			// Finish button, back
        	final TextView laterInfo = (TextView) findViewById(R.id.choose_control_method_later);
			laterInfo.setVisibility(View.VISIBLE);
			final Button ok = (Button)findViewById(R.id.choose_control_method_ok);
			ok.setText(R.string.button_back);
			ok.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_btn_back), null, null, null);
        	final Button cancel = (Button)findViewById(R.id.choose_control_method_cancel);
        	cancel.setText(R.string.button_finish);
        	cancel.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_btn_finish), null);
        }
        
        //Preselect the control method if one is already set
		String control = Configuration.getControlMethod(this);
		// "none_set" means no method was chosen yet, so both radio buttons keep their layout
		// defaults.
		if(!control.equals("none_set")){
			if(control.equals("root")){
				RadioButton choose_root = (RadioButton) findViewById(R.id.choose_control_method_root);
				choose_root.setChecked(true);
			}else{
				RadioButton choose_generic = (RadioButton) findViewById(R.id.choose_control_method_generic);
				choose_generic.setChecked(true);
			}
		}
		
		// Start the service with the selected method.
		// and close the window.
		Button button = (Button) findViewById(R.id.choose_control_method_ok);
		button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	// In the tutorial the two buttons swap roles. OK becomes Back and leaves without
            	// saving; Cancel becomes Finish and applies the choice.
            	if(mStartedFromTutorial){
            		//Back button
            		finish();
            	}else{
            		RadioButton choose_root = (RadioButton) findViewById(R.id.choose_control_method_root);
            		
    				//Show a progress dialog for the root method, as it takes some time to get root
    				if(choose_root.isChecked()){
                		showRootProgressDialog();
    		        	rootTask = new GetRootAccessAsyncTask();
    		        	rootTask.execute();
    				}
    				else{
    					//Service
    		        	Configuration.setControlMethod(ChooseControlMethod.this, "generic");
    					AppServiceConn service = (AppServiceConn) getApplicationContext();
    					service.startControlMethod(false);
    					
    					//User chose generic control method
    					
    					//Finish this activity
    					finish();
    				}
            	}
            }
        });
		
		button = (Button) findViewById(R.id.choose_control_method_cancel);
		button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	if(mStartedFromTutorial){
            		RadioButton choose_root = (RadioButton) findViewById(R.id.choose_control_method_root);
            		
    				//Show a progress dialog for the root method, as it takes some time to get root
    				if(choose_root.isChecked()){
                		showRootProgressDialog();
    		        	rootTask = new GetRootAccessAsyncTask();
    		        	rootTask.execute();
    				}
    				else{
    					//Service
    		        	Configuration.setControlMethod(ChooseControlMethod.this, "generic");
    					AppServiceConn service = (AppServiceConn) getApplicationContext();
    					service.startControlMethod(false);
    					
    					//User chose generic control method
                    	
						// Return result to the caller
						ChooseControlMethod.this.setResult(TutorialStart.RESULT_TUTORIAL_OK);
        					
    					//Finish this activity
    					finish();
    				}
            	}else{
            		//Finish this activity and do nothing
            		finish();
            	}
            }
        });
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		GetRootAccessAsyncTask data = null;
		if(progress != null){
			// The dialog is dismissed so it does not stay attached to the activity being
			// destroyed. onCreate shows a new one while the attempt still runs.
			progress.dismiss();
			if(rootTask.getStatus() != AsyncTask.Status.FINISHED){
				data = rootTask;
			}
		}
		return data;
	}
	
	private void showRootProgressDialog(){
    	// Each attempt, including a retry, replaces the reference, so the runnable dismisses only
    	// the latest dialog.
    	progress = new ProgressDialog(this);
		progress.setMessage(ChooseControlMethod.this.getString(R.string.main_control_waiting));
		progress.show();
	}
	
	private class GetRootAccessAsyncTask extends AsyncTask <Void, Void, Boolean>{
		// The activity shown now, which is a new one after a configuration change
		ChooseControlMethod activity = ChooseControlMethod.this;

		@Override
		protected Boolean doInBackground(Void... params) {
			AppServiceConn service = (AppServiceConn) getApplicationContext();
			// Requesting root can block, so it runs off the UI thread. The result is true only if
			// root access was obtained.
			return service.startControlMethod(true);
		}
		
        protected void onPostExecute(final Boolean result) {
            activity.resultRoot = result;
        	// onPostExecute already runs on the UI thread, so runOnUiThread executes the runnable
        	// immediately.
        	activity.runOnUiThread(activity.runnable);
        }
    }
}
