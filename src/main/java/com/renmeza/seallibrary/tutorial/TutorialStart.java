/*
 * Entry screen of the tutorial chain. If the disclaimer has not been accepted, a dialog the user
 * cannot dismiss asks for it first. Declining closes the screen with RESULT_TUTORIAL_CANCELED.
 * Setup starts TutorialAppList for a result, and each later screen passes a tutorial outcome back
 * up. Here an OK outcome marks the tutorial finished in Configuration and in the application
 * object before the code is returned to the caller. Cancel always asks for confirmation first; the
 * extra only picks warning or plain wording.
 */
package com.renmeza.seallibrary.tutorial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.renmeza.seallibrary.AppServiceConn;
import com.renmeza.seallibrary.R;
import com.renmeza.seallibrary.utils.Configuration;

/* Initial tutorial screen. */
public class TutorialStart extends Activity {

	/* INCOMING EXTRAS */
	/** Pass true if you want a warning dialog if the user decides to 
	 * cancel the tutorial. If not, a plain confirmation dialog is shown. */
    public static final String EXTRA_ALERT_IF_CANCEL =
            "com.renmeza.seal.ui.EXTRA_ALERT_IF_CANCEL";

    /* RESULT CODES TO RETURN */
	/** We send these values as result codes to indicate finished state. */
	public static final int RESULT_TUTORIAL_CANCELED = 3;
	/**
	 * Both codes must differ from RESULT_OK (-1) and RESULT_CANCELED (0). That lets each screen
	 * tell a real tutorial outcome apart from a plain back press.
	 */
	public static final int RESULT_TUTORIAL_OK = 2;
	/** Request code used when starting the following tutorial screens. */
	public static final int REQUEST_TUTORIAL_FINISHED = 1;

	/**
	 * Stays false when the intent carries no extras, giving the plain confirmation dialog.
	 */
	private boolean mAlertIfCancel = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial_start);

        Bundle extras = getIntent().getExtras();
        // getBoolean returns false for a missing key, so extras without this key also give the
        // plain dialog.
        if (extras != null)
            mAlertIfCancel = extras.getBoolean(EXTRA_ALERT_IF_CANCEL);
		
		Button buttonCancel = (Button) findViewById(R.id.tutorial_start_cancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(TutorialStart.this);

                if (mAlertIfCancel) {
                    dialog.setIcon(android.R.drawable.ic_dialog_alert);
                    dialog.setTitle(R.string.tutorial_cancel_warning_title);
                    dialog.setMessage(getString(R.string.tutorial_cancel_warning_message, " "));
                } else {
                    dialog.setTitle(R.string.tutorial_cancel_confirm_title);
                    dialog.setMessage(R.string.tutorial_cancel_confirm_message);
                }
                dialog.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlgInterface, int i) {
                        // Confirming cancel returns the tutorial cancel code, which the caller can
                        // tell apart from a plain back press.
                        setResult(RESULT_TUTORIAL_CANCELED);
                        finish();
                    }
                });
                // A null listener means No only dismisses the dialog and leaves the tutorial open.
                dialog.setNegativeButton(R.string.button_no,null);
                dialog.show();
			}
		});

        Button buttonStartSetup = (Button) findViewById(R.id.tutorial_start_setup);
		buttonStartSetup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(TutorialStart.this, TutorialAppList.class);
				intent.putExtra("com.renmeza.seal.ui.EXTRA_STARTED_DURING_TUTORIAL", true);
				// The request code must match the check in onActivityResult, or this screen would
				// not close when the chain finishes.
				startActivityForResult(intent, REQUEST_TUTORIAL_FINISHED);
			}
		});

        // The check runs on every onCreate, so the disclaimer appears again on each creation until
        // it is accepted.
        if (!Configuration.getDisclaimerAccepted(this)) {
            AlertDialog.Builder disclaimer = new AlertDialog.Builder(this);
            // Back and outside touches cannot dismiss it, so the user must accept or decline.
            disclaimer.setCancelable(false);
            disclaimer.setTitle(R.string.disclaimer_title);
            disclaimer.setMessage(R.string.disclaimer_text);
            disclaimer.setPositiveButton(R.string.button_accept,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Accepting only stores the flag; the dialog closes and the user stays
                            // on this screen.
                            Configuration.setDisclaimerAccepted(TutorialStart.this);
                        }
                    });
            disclaimer.setNegativeButton(R.string.button_decline,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(TutorialStart.RESULT_TUTORIAL_CANCELED);
                            finish();
                        }
                    });
            disclaimer.show();
        }
    }



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // A RESULT_CANCELED from a back press in TutorialAppList fails this filter, so this screen
	    // stays open.
	    if ((requestCode == REQUEST_TUTORIAL_FINISHED) && ((resultCode == RESULT_TUTORIAL_CANCELED)
                || (resultCode == RESULT_TUTORIAL_OK))) {
            // Only success is recorded; a cancel is passed up unchanged.
            if (resultCode == RESULT_TUTORIAL_OK) {
                Configuration.setTutorialSuccessfullyFinished(TutorialStart.this);
                ((AppServiceConn)getApplicationContext()).setTutorialSuccessfullFinished();
            }
	    	setResult(resultCode);
	    	finish();
	    }
	}

	
}
