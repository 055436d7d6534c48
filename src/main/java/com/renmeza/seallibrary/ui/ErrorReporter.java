/*
 * Shows a title-less screen offering to email an error report carried in the starting intent. Send
 * mails the EXTRA_REPORT text through Utils.sendEmail when it is present and then closes; Cancel
 * just closes.
 */
package com.renmeza.seallibrary.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import com.renmeza.seallibrary.R;
import com.renmeza.seallibrary.utils.Utils;

public class ErrorReporter extends Activity {
	public static final String ACTION_ERROR_REPORTER = "com.renmeza.seal.ACTION_ERROR_REPORTER";
	public static final String EXTRA_REPORT = "com.renmeza.seal.EXTRA_REPORT";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.error_reporter);
		
		Button send = (Button) findViewById(R.id.error_reporter_send);
		// Each button is wired only if the layout contains it.
		if(send != null) {
			send.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// The report is read at click time; without extras or the report string
					// nothing is sent, but the screen still closes.
					Bundle extras = getIntent().getExtras();
					if(extras != null) {
						String report = extras.getString(EXTRA_REPORT);
						if(report != null) {
							Utils.sendEmail(ErrorReporter.this, "reports@app-feedback.example", "Seal error report", report);
						}
					}
					finish();
				}
			});
		}
		Button cancel = (Button) findViewById(R.id.error_reporter_cancel);
		if(cancel != null) {
			cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});
		}
		
	}
}
