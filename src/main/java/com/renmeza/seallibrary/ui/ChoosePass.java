/*
 * Lets the user pick a text password, or branch off to a lock pattern, for either the main lock or
 * a list of applications given as integer codes in the start bundle. The first code decides the
 * target: if it equals Version.getSealHashCode() the main password is set, otherwise every listed
 * app gets it. storePassword checks the two fields, hashes the text and hands it to the
 * application object, while the buttons and onActivityResult decide whether to finish or continue.
 * When started from the tutorial, OK and Cancel act as Back and Next, success leads on to
 * SecretQuestion, and its tutorial result is passed back to the caller.
 */
package com.renmeza.seallibrary.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renmeza.seallibrary.AppServiceConn;
import com.renmeza.seallibrary.Const;
import com.renmeza.seallibrary.R;
import com.renmeza.seallibrary.Version;
import com.renmeza.seallibrary.pattern.ChooseLockPattern;
import com.renmeza.seallibrary.tutorial.TutorialStart;
import com.renmeza.seallibrary.utils.Configuration;
import com.renmeza.seallibrary.utils.Utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class ChoosePass extends Activity {
	/**
	 * Key of the nested Bundle that carries the code list; the same key is reused when forwarding
	 * the list to ChooseLockPattern.
	 */
	public static final String EXTRA_BUNDLE_INTENT_LIST = "com.renmeza.seal.ui.EXTRA_BUNDLE_INTENT_LIST";
	public static final String EXTRA_INTENT_ARRAYLIST = "com.renmeza.seal.ui.EXTRA_INTENT_ARRAYLIST";
	public static final String EXTRA_STARTED_DURING_TUTORIAL = "com.renmeza.seal.ui.EXTRA_STARTED_DURING_TUTORIAL";
	/** Request code for ChooseLockPattern. */
	private static final int REQUEST_PATTERN = 0;
	/** Request code for SecretQuestion. */
	private static final int REQUEST_SECRET_QUESTION = 1;
	
	/**
	 * Integer codes of the apps the password applies to, read from the start bundle; element 0
	 * selects main versus per-application storage in both onCreate and storePassword.
	 */
	private ArrayList<Integer> mListHashCodes;
	/**
	 * True when the caller set EXTRA_STARTED_DURING_TUTORIAL; it swaps the OK/Cancel roles to
	 * Back/Next and sends success on to SecretQuestion instead of returning.
	 */
	private boolean mStartedFromTutorial = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.choose_pass);
		
		Bundle extras = getIntent().getExtras();
		// A bundle missing either the nested Bundle or its list ends the activity with
		// RESULT_CANCELED before any view is wired, so the listeners below can rely on
		// mListHashCodes.
		if(extras != null) {
			Bundle myBundle = extras.getBundle(EXTRA_BUNDLE_INTENT_LIST);
			if(myBundle == null) {
				setResult(Activity.RESULT_CANCELED);
				finish();
				return;
			}
			mListHashCodes = myBundle.getIntegerArrayList(EXTRA_INTENT_ARRAYLIST);
			if(mListHashCodes == null) {
				setResult(Activity.RESULT_CANCELED);
				finish();
				return;
			}
			mStartedFromTutorial = extras.getBoolean(EXTRA_STARTED_DURING_TUTORIAL);
		}
		
		// Only labels and icons change here: OK becomes Back with its icon on the left, Cancel
		// becomes Next with its icon on the right; the listeners below test the same flag to
		// match.
		if(mStartedFromTutorial) {
			Button button = (Button) findViewById(R.id.choose_pass_ok);
			button.setText(R.string.button_back);
			button.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_btn_back), null, null, null);
			button = (Button) findViewById(R.id.choose_pass_cancel);
			button.setText(R.string.button_next);
			button.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_btn_next), null);
		}
		
		if(mListHashCodes.get(0) == Version.getSealHashCode()) {
			TextView text = (TextView) findViewById(R.id.choose_pass_password_description);
			text.setText(R.string.choose_pass_heading_main);
		} else {
			TextView text = (TextView) findViewById(R.id.choose_pass_password_description);
			// The list size both picks the plural form and fills the format argument, so three
			// codes give the heading for three apps.
			int number_of_apps = mListHashCodes.size();
			text.setText(this.getResources().getQuantityString(R.plurals.choose_pass_plurals_heading, number_of_apps, number_of_apps));
		}
		
		//Set pattern
		Button buttonSetPattern = (Button) findViewById(R.id.choose_pass_button_pattern);
		buttonSetPattern.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle myBundle = new Bundle();
				// The list goes out in a fresh bundle under the same keys, so ChooseLockPattern
				// receives it just as this activity did.
				myBundle.putIntegerArrayList(EXTRA_INTENT_ARRAYLIST, mListHashCodes);
				Intent intentChooseLockPattern = new Intent(ChoosePass.this, ChooseLockPattern.class);
				intentChooseLockPattern.putExtra(EXTRA_BUNDLE_INTENT_LIST, myBundle);
				startActivityForResult(intentChooseLockPattern, REQUEST_PATTERN);
			}
		});
		
		Button buttonOK = (Button) findViewById(R.id.choose_pass_ok);
		buttonOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// In the tutorial this button is Back: it finishes without setting a result, so
				// the caller gets the default RESULT_CANCELED and nothing is stored.
				if(mStartedFromTutorial) {
					// During tutorial, just 'back', don't need to save password
					finish();
				} else {
					// If storing fails the fields have already been cleared and a toast shown, so
					// the activity stays open for another try.
					boolean saved = storePassword();
					if(saved) {
						setResult(Activity.RESULT_OK);
						finish(); // We're done
					}
				}
			}
		});
		
		Button buttonCancel = (Button) findViewById(R.id.choose_pass_cancel);
		buttonCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// In the tutorial this button is Next and the password must store before
				// SecretQuestion opens; outside the tutorial it simply cancels.
				if(mStartedFromTutorial) { // Click 'next' button from tutorial
					boolean saved = storePassword();
					if(saved) {
						// Start new activity: Secret question
						Intent intentSecretQuestion = new Intent(getApplicationContext(), SecretQuestion.class);
						intentSecretQuestion.putExtra(EXTRA_STARTED_DURING_TUTORIAL, true);
						startActivityForResult(intentSecretQuestion, REQUEST_SECRET_QUESTION);
					}
				} else {
					setResult(Activity.RESULT_CANCELED);
					finish();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Skipping is offered only in the tutorial and only once a main password exists; checking
		// on every resume lets it appear after returning from a step that set one.
		if(mStartedFromTutorial && Configuration.isMainPassSet(this)) {
			View view = findViewById(R.id.choose_pass_place_skip1);
			view.setVisibility(View.INVISIBLE);
			
			view = findViewById(R.id.choose_pass_place_skip2);
			// The second placeholder shrinks to 1 wide, 0 high with a tiny weight, leaving its
			// room in the row to the revealed skip button.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(1, 0, 0.01f);
			view.setLayoutParams(params);
			
			Button button = (Button) findViewById(R.id.choose_pass_skip);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Start new activity: Secret question
					Intent intentSecretQuestion = new Intent(getApplicationContext(), SecretQuestion.class);
					intentSecretQuestion.putExtra(EXTRA_STARTED_DURING_TUTORIAL, true);
					startActivityForResult(intentSecretQuestion, REQUEST_SECRET_QUESTION);
				}
			});
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 1 from ChooseLockPattern counts as success; any other code leaves this
		// screen open. On success the tutorial moves on to SecretQuestion, otherwise this activity
		// reports RESULT_OK.
		if(requestCode == REQUEST_PATTERN) {
			//Came back from ChooseLockPattern
			if (resultCode == 1) {
				if(mStartedFromTutorial) {
					// Start new activity: Secret question
					Intent intentSecretQuestion = new Intent(getApplicationContext(), SecretQuestion.class);
					intentSecretQuestion.putExtra(EXTRA_STARTED_DURING_TUTORIAL, true);
					startActivityForResult(intentSecretQuestion, REQUEST_SECRET_QUESTION);
				} else {
					setResult(Activity.RESULT_OK);
					finish(); // We're done
				}
			}
		} else if(requestCode == REQUEST_SECRET_QUESTION) {
			// Came back from SecretQuestion
			if(resultCode == TutorialStart.RESULT_TUTORIAL_CANCELED || resultCode == TutorialStart.RESULT_TUTORIAL_OK) { // TODO have conditions for all other cases
				// Pass result from SecretQuestion on
				setResult(resultCode);
				// Finishing forwards the tutorial result set just above; any other code from
				// SecretQuestion skips this and leaves the screen open.
				finish();
			}
		}
	}
	
	
	/**
	 * Store the password.
	 * Returns whether the password was successfully stored;
	 * @return Whether the password has successfully been stored
	 */
	private boolean storePassword() {
		EditText editTextPass1 = (EditText) findViewById(R.id.choose_pass_password);
		EditText editTextPass2 = (EditText) findViewById(R.id.choose_pass_password_confirm);
		String password = editTextPass1.getText().toString();
		String passwordConfirm = editTextPass2.getText().toString();
		
		// Too-short input clears both fields, shows a toast and returns false; the confirmation is
		// compared only after the length passes.
		if(password.length() < Const.MIN_NUM_PASSWORD_CHARS) {
			Toast toastErrorpass = Toast.makeText(this, R.string.appstarted_password_enter_three_characters, Toast.LENGTH_LONG);
			toastErrorpass.show();
			editTextPass1.setText("");
			editTextPass2.setText("");
		} else {
			
			// Only matching entries are stored, and only as a hex string of the SHA-1 digest of
			// the platform-default-charset bytes; if SHA-1 is unavailable it returns false without
			// a toast.
			if(password.equals(passwordConfirm)) {
				MessageDigest messagedigest;
				byte[] passwordBytes;
				try {
					messagedigest = MessageDigest.getInstance("SHA-1");
					passwordBytes= messagedigest.digest(password.getBytes());
				} catch (NoSuchAlgorithmException e) {
					return false;
				}
				// True only when every character is a digit, so "4821" gives true and "48a1"
				// false; the flag is stored alongside the hash.
				boolean isNumber = true;
				for(int i = 0; i < password.length(); i++) {
					if(!Character.isDigit(password.charAt(i))) {
						isNumber = false;
						break;
					}
				}
				//hashcode and hint
				EditText editTextHint = (EditText) findViewById(R.id.choose_pass_password_hint);
				String hint = editTextHint.getText().toString();
				// An empty hint is passed on as null rather than as an empty string.
				if(hint.equals("")) {
					hint = null;
				}
				// Same selector as onCreate: element 0 equal to the main code sets the main
				// password, otherwise every code in the list shares this password.
				if(mListHashCodes.get(0) == Version.getSealHashCode()) {
					((AppServiceConn) this.getApplicationContext()).setMainPass(true, isNumber, Utils.toHexString(passwordBytes, 0, passwordBytes.length), hint);
				} else {
					((AppServiceConn) this.getApplicationContext()).setApplicationsPass(mListHashCodes, true, isNumber, Utils.toHexString(passwordBytes, 0, passwordBytes.length), hint);
				}
				// True tells the button handlers to finish or advance; every other path has
				// cleared the fields and returns false.
				return true;
			} else {
				Toast toastErrorpass = Toast.makeText(this, R.string.appstarted_password_passwords_not_equal, Toast.LENGTH_LONG);
				toastErrorpass.show();
				editTextPass1.setText("");
				editTextPass2.setText("");
			}
			
		}
		return false;
	}
}
