/*
 * Tutorial step that opens ChoosePass with a one-entry list holding SEAL's hash code and the
 * tutorial flag, then relays a tutorial outcome from ChoosePass up to its own caller. Back closes
 * with no result code set, which the previous screen ignores.
 */
package com.renmeza.seallibrary.tutorial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.renmeza.seallibrary.R;
import com.renmeza.seallibrary.Version;
import com.renmeza.seallibrary.ui.ChoosePass;

import java.util.ArrayList;

public class TutorialSituationList extends Activity {


	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial_situationlist);
		
		
		Button buttonBack = (Button) findViewById(R.id.tutorial_situationlist_back);
		buttonBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

        Button buttonNext = (Button) findViewById(R.id.tutorial_situationlist_finish);
		buttonNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Launch correct screen for editing:
				ArrayList<Integer> listHashCodes = new ArrayList<Integer>(1);
				// Auto-add SEAL:
				listHashCodes.add(Version.getSealHashCode());

				Bundle bundle = new Bundle();
				// The list goes into a Bundle, and that Bundle is attached as a single extra, so
				// ChoosePass must read it in two steps: the bundle extra first, then the integer
				// list inside it.
				bundle.putIntegerArrayList("com.renmeza.seal.ui.EXTRA_INTENT_ARRAYLIST", listHashCodes);

				Intent intent = new Intent(TutorialSituationList.this, ChoosePass.class);
				intent.putExtra("com.renmeza.seal.ui.EXTRA_BUNDLE_INTENT_LIST", bundle);
				intent.putExtra("com.renmeza.seal.ui.EXTRA_STARTED_DURING_TUTORIAL", true);
				// onActivityResult below checks this request code; starting with any other code
				// would leave this screen open after ChoosePass reports a tutorial outcome.
				startActivityForResult(intent, TutorialStart.REQUEST_TUTORIAL_FINISHED);
			}
		});
	
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Same pass-through as the other steps. The request code matches the call above. Only the
	    // tutorial outcomes close this screen, so back from ChoosePass returns here.
	    if ((requestCode == TutorialStart.REQUEST_TUTORIAL_FINISHED) && ((resultCode == TutorialStart.RESULT_TUTORIAL_CANCELED)
                || (resultCode == TutorialStart.RESULT_TUTORIAL_OK))) {
	    	setResult(resultCode);
	    	finish();
	    }
	}

	
}
