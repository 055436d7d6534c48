/*
 * Final tutorial screen. Finish stores "generic" as the control method, asks the application
 * object to restart its control method, and closes with RESULT_TUTORIAL_OK. Back closes with no
 * result code set.
 */
package com.renmeza.seallibrary.tutorial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.renmeza.seallibrary.AppServiceConn;
import com.renmeza.seallibrary.R;
import com.renmeza.seallibrary.utils.Configuration;

public class TutorialPitfalls extends Activity {


	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial_pitfalls);
		
		
		Button buttonBack = (Button) findViewById(R.id.tutorial_pitfalls_back);
		buttonBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A plain finish returns RESULT_CANCELED, which the tutorial screens' result
				// handlers ignore, so the user lands on the previous step.
				finish();
			}
		});

        Button buttonFinish = (Button) findViewById(R.id.tutorial_pitfalls_finish);
		buttonFinish.setOnClickListener(new View.OnClickListener() {
			// The setting is written before startControlMethod runs, so the restart is requested
			// only after the new value is stored.
			public void onClick(View v) {
				// Switch to the #generic# control method:
				Configuration.setControlMethod(TutorialPitfalls.this, "generic");
				// And restart:
				((AppServiceConn)getApplicationContext()).startControlMethod(false);
				// The tutorial-specific code, not RESULT_OK, is what the callers' filters pass
				// upward.
				setResult(TutorialStart.RESULT_TUTORIAL_OK);
		    	finish();
			}
		});

    }



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if ((requestCode == TutorialStart.REQUEST_TUTORIAL_FINISHED) && ((resultCode == TutorialStart.RESULT_TUTORIAL_CANCELED)
                || (resultCode == TutorialStart.RESULT_TUTORIAL_OK))) {
	    	setResult(resultCode);
	    	finish();
	    }
	}


}
