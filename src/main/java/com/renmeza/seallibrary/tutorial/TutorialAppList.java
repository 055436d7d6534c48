package com.renmeza.seallibrary.tutorial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.renmeza.seallibrary.R;

/**
 * Second tutorial step. It is opened by TutorialStart and opens TutorialSituationList.
 */
public class TutorialAppList extends Activity {


	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial_applist);
		
		
		Button buttonBack = (Button) findViewById(R.id.tutorial_applist_back);
		buttonBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

        Button buttonNext = (Button) findViewById(R.id.tutorial_applist_next);
		buttonNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(TutorialAppList.this, TutorialSituationList.class);
				intent.putExtra("com.renmeza.seal.ui.EXTRA_STARTED_DURING_TUTORIAL", true);
				startActivityForResult(intent, TutorialStart.REQUEST_TUTORIAL_FINISHED);
			}
		});
	
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // The request code must match the call in the Next button. Only the two tutorial
	    // outcomes are passed up and close this screen. A plain back press in the child returns
	    // RESULT_CANCELED, so the user lands back here.
	    if ((requestCode == TutorialStart.REQUEST_TUTORIAL_FINISHED) && ((resultCode == TutorialStart.RESULT_TUTORIAL_CANCELED)
                || (resultCode == TutorialStart.RESULT_TUTORIAL_OK))) {
	    	setResult(resultCode);
	    	finish();
	    }
	}

	
}
