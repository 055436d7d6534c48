/*
 * Explains device administration and lets the user turn it on through the system add-device-admin
 * screen. onCreate wires the buttons once, while onResume asks DevicePolicyManager again each time
 * the activity comes back, so returning from the system screen updates the start button and OK
 * label. When started from the tutorial, OK and Cancel act as Back and Next, Next opens
 * TutorialPitfalls, and its tutorial result is passed back to the caller.
 */
package com.renmeza.seallibrary.ui;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.renmeza.seallibrary.R;
import com.renmeza.seallibrary.tutorial.TutorialPitfalls;
import com.renmeza.seallibrary.tutorial.TutorialStart;

public class DeviceAdmin extends Activity {
	
	/**
	 * Fully qualified name of the admin component in the seallibrary package, not this activity;
	 * onResume names the same class by reference.
	 */
	private static final String DEVICE_ADMIN_CLASS = "com.renmeza.seallibrary.DeviceAdmin";
	/** Request code for TutorialPitfalls. */
	private static final int GET_RESULT = 1;
	
	private boolean mStartedFromTutorial = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_admin);
		
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			mStartedFromTutorial = extras.getBoolean(ChoosePass.EXTRA_STARTED_DURING_TUTORIAL);
		}
		
		if(mStartedFromTutorial) {
			Button buttonOK = (Button) findViewById(R.id.device_admin_ok);
			buttonOK.setText(R.string.button_back);
			buttonOK.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_btn_back), null, null, null);
			Button buttonCancel = (Button) findViewById(R.id.device_admin_cancel);
			buttonCancel.setText(R.string.button_next);
			buttonCancel.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_btn_next), null);
		}
		
		Button buttonStart = (Button) findViewById(R.id.device_admin_start);
		buttonStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
				// The component is built from this app's package name plus the class name string,
				// so it must match the class checked in onResume.
				intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(getPackageName(), DEVICE_ADMIN_CLASS));
				intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.device_admin_explanation));
				// Started without a result; the outcome is picked up in onResume when this
				// activity returns to the front.
				startActivity(intent);
			}
		});
		
		Button buttonOK = (Button) findViewById(R.id.device_admin_ok);
		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Button buttonCancel = (Button) findViewById(R.id.device_admin_cancel);
		if(mStartedFromTutorial) {
			buttonCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Start next tutorial activity
					Intent intentTutorialPitfalls = new Intent(getApplicationContext(), TutorialPitfalls.class);
					intentTutorialPitfalls.putExtra(ChoosePass.EXTRA_STARTED_DURING_TUTORIAL, true);
					startActivityForResult(intentTutorialPitfalls, GET_RESULT);
				}
			});
		} else {
			// Outside the tutorial Next has no role; INVISIBLE keeps its space so the other
			// buttons don't shift.
			buttonCancel.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Button buttonStart = (Button) findViewById(R.id.device_admin_start);
		Button buttonOK = (Button) findViewById(R.id.device_admin_ok);
		// Fully qualified because the simple name DeviceAdmin here means this activity.
		ComponentName deviceAdmin = new ComponentName(this, com.renmeza.seallibrary.DeviceAdmin.class);
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		// Once admin is active the start button is disabled and relabelled; in the tutorial OK
		// keeps its Back label, otherwise it reads OK when active and Cancel when not.
		if(devicePolicyManager.isAdminActive(deviceAdmin)) {
			buttonStart.setEnabled(false);
			buttonStart.setClickable(false);
			buttonStart.setText(R.string.device_admin_button_off);
			if(!mStartedFromTutorial) {
				buttonOK.setText(R.string.button_ok);
			}
		} else {
			buttonStart.setEnabled(true);
			buttonStart.setClickable(true);
			buttonStart.setText(R.string.device_admin_button_on);
			if(!mStartedFromTutorial) {
				buttonOK.setText(R.string.button_cancel);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == GET_RESULT) {
			//Came back from TutorialPitfalls
			if(resultCode == TutorialStart.RESULT_TUTORIAL_CANCELED || resultCode == TutorialStart.RESULT_TUTORIAL_OK) { // TODO have conditions for all other cases
				// Pass result from TutorialPitfalls on
				setResult(resultCode);
				// Only the two tutorial results are forwarded; any other code from
				// TutorialPitfalls leaves this screen open.
				finish();
			}
		}
	}
}
