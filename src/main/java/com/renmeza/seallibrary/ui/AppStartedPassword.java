package com.renmeza.seallibrary.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.Editable;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renmeza.seal.library.Plugin;
import com.renmeza.seallibrary.Const;
import com.renmeza.seallibrary.R;
import com.renmeza.seallibrary.utils.Configuration;
import com.renmeza.seallibrary.utils.Utils;

/**
 * Password prompt shown for a protected app. The plugin checks the password and counts attempts.
 * Results arrive through the SealPlugin callbacks, which post UI work with runOnUiThread.
 */
public class AppStartedPassword extends Activity {
	
    private static final int WRONG_PASSWORD_VIBRATE_MS = 200;
 

    private Button butLaunch;
	private TextView textDescription;
	private EditText editPassword;
	private CountDownTimer mCountdownTimer;
	
	/** Indicates whether the edit field is disabled for incorrect password attempts. */
	private boolean disableEdit = false;
	/** Input type of the edit field before the lockout disabled it. */
	private int inputTypeBeforeLockout;
    /** Characters for the EditField to accept, will be given to DigitsKeyListener. */
    private char[] numberChars = {'1','2','3','4','5','6','7','8','9','0'};
   	/**
   	 * Empty set accepted while locked out, so no key is taken.
   	 */
   	private char[] noChars = {};   	

    private boolean mDisableControl = false;
    private boolean mInitialTry = false;

    /** This will be instantiated with {@link #disableEdit} == false to represent number pad.
	 *  Later on, we can disable this by changing this field. */
	private DigitsKeyListener digitsKeyListener = new DigitsKeyListener() {
		// The flag is read on every call. Toggling disableEdit therefore switches between digits
		// and nothing without replacing the listener.
		@Override
		protected char[] getAcceptedChars() {
			return disableEdit ? noChars : numberChars;					
		}		
		@Override
		public int getInputType() {
			return disableEdit ? InputType.TYPE_NULL : InputType.TYPE_CLASS_PHONE;
		}
	};
	
	/** represents the SEAL plugin and provides data / functions. */
	SealPlugin sealPlugin = new SealPlugin();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        
        setContentView(R.layout.appstarted_password);

        butLaunch = (Button)findViewById(R.id.appstarted_password_buttonlaunch);        
        textDescription = (TextView)findViewById(R.id.appstarted_password_description);
        editPassword = (EditText)findViewById(R.id.appstarted_password_password);

        // Connect before the buttons can be pressed, since both buttons call into the plugin.
        sealPlugin.establishConnection(this, getIntent());

        /* The button hands the entered password to the plugin for checking;
         * the plugin reports the result through its callbacks.
         */
        butLaunch.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
                // Retrieve input password, but make sure it is at least 3 chars long:
        		EditText password = (EditText)findViewById(R.id.appstarted_password_password);
        		Editable edit = password.getText();
        		// Input shorter than 3 characters never reaches the plugin and so never uses up a
        		// try. For example, "12" only clears the field and shows a toast.
        		if (edit.toString().length() < Const.MIN_NUM_PASSWORD_CHARS) {        			
        			Toast.makeText(AppStartedPassword.this, R.string.appstarted_password_enter_three_characters, Toast.LENGTH_LONG).show();
        			password.setText("");        			
        		} else {
        			sealPlugin.checkPass(edit.toString());
        		}
        	}
        });

        Button butCancel = (Button) findViewById(R.id.appstarted_password_buttoncancel);
        butCancel.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// Cancel behaves like the back key. The return value is ignored here.
        		sealPlugin.onBackKey(AppStartedPassword.this);
        	}
        });

        // Show keyboard automatically?
        if (Configuration.getAutoShowKeyboard(AppStartedPassword.this)) {
            new ShowKeyboardAsyncTask().execute();
        }
    }
    

    @Override
    protected void onResume() {
    	super.onResume();

        // The deadline is in SystemClock.elapsedRealtime milliseconds, and 0 means no lockout.
        // onPause cancelled the countdown, so it is rebuilt here from the deadline; a lockout that
        // ended meanwhile finishes at once.
        long deadlineTime = sealPlugin.getDeadline();
    	if (deadlineTime > 0 || disableEdit) {
            // There is an attempt lockout we need to consider
                handleAttemptLockout(deadlineTime);
        }
    }



    @Override
    protected void onPause() {
    	super.onPause();
    	// Stops ticks while the screen is hidden; onResume restarts the countdown from the stored
    	// deadline.
    	if (mCountdownTimer != null)
    		mCountdownTimer.cancel();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press is handled; auto-repeats of a held key go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
        	/* User presses back button: let the plugin handle it, and consume
        	 * the event unless the plugin's handling returns true. */
        	if (!sealPlugin.onBackKey(this))
        		return true;
        }            
    	return super.onKeyDown(keyCode, event);
    }
    

    /**
     * Does nothing while mInitialTry is set, so the first display shows no hint, no forgot link
     * and no wrong-password text. When triesleft is 0, deadline is the lockout end in
     * elapsedRealtime milliseconds.
     */
    private void updateUI(int triesleft, long deadline) {
    	// Update label depending on tries left:
        if (!mInitialTry) {
            String hint = sealPlugin.getHint();
            if (hint != null) {
                LinearLayout layoutHint = (LinearLayout) findViewById(R.id.appstarted_password_layouthint);
                layoutHint.setVisibility(View.VISIBLE);
                layoutHint.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(AppStartedPassword.this,
                                getString(R.string.appstarted_pre_password_hint)+" "+ hint,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
            // The forgot-password link is offered only for SEAL itself, and only when a secret
            // question is stored.
            if (sealPlugin.isSealApp() && Configuration.getSecretQuestion(this) != null) {
                LinearLayout layoutForgot = (LinearLayout) findViewById(R.id.appstarted_password_layoutforgot);
                layoutForgot.setVisibility(View.VISIBLE);
                layoutForgot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Utils.showForgotPassDialog(AppStartedPassword.this, sealPlugin);
                        } catch (ActivityNotFoundException ex) {
                            // Nothing to show if no activity can handle it.
                        }
                    }
                });
            }


            // triesleft 2 gives the wrong-password text plus the plural text for 2 in the hint. 0
            // or less starts the lockout instead.
            if (triesleft>0) {
                editPassword.setText("");
                String message = getString(R.string.appstarted_password_wrong) + " ";
                message += getResources().getQuantityString(R.plurals.appstarted_plurals_tries,triesleft,triesleft);
                editPassword.setHint(message);
                editPassword.invalidate();
            } else {
                handleAttemptLockout(deadline);
            }
        }
    }


    private void handleAttemptLockout(long elapsedRealtimeDeadline) {
        // Prepare UI:
        textDescription.setText(R.string.appstarted_too_many_false_attemps);
        // Hide keyboard:
        InputMethodManager inputManager =
            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(editPassword.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);

        // The old type is kept so onFinish can restore it. TYPE_NULL blocks typing until then. A
        // lockout that is handled again keeps the type from before the first one.
        if (!disableEdit)
            inputTypeBeforeLockout = editPassword.getInputType();
        disableEdit = true;
        final int oldType = inputTypeBeforeLockout;
        editPassword.setInputType(InputType.TYPE_NULL);
        butLaunch.setEnabled(false);

        long elapsedRealtime = SystemClock.elapsedRealtime();
        // Runs until the deadline, for example 30000 ms if it lies 30 s ahead, ticking each
        // second. If the deadline has already passed, the value is zero or negative and
        // CountDownTimer calls onFinish at once.
        mCountdownTimer = new CountDownTimer(elapsedRealtimeDeadline - elapsedRealtime, 1000) {
            // Two parameters: millisInFuture, then countDownInterval (in millisecs)
            @Override
            public void onTick(long millisUntilFinished) {
                // Update UI: in the edit field, write how long we need to wait
                int secondsCountdown = (int) (millisUntilFinished / 1000);
                editPassword.setText("");
                String message = getString(R.string.appstarted_try_again_in) + " ";
                message += Utils.formatTimeNumber(AppStartedPassword.this, secondsCountdown);
                editPassword.setHint(message);
                editPassword.invalidate();
            }

            @Override
            public void onFinish() {
                if (!mDisableControl)
                    textDescription.setText(R.string.appstarted_password_description);
                else
                    textDescription.setText(R.string.appstarted_password_description_disable);
                editPassword.setHint("");
                disableEdit = false;
                editPassword.setInputType(oldType);
                editPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());

                // setInputType installs its own key listener, so the digits listener is put back
                // only when the field was numeric before the lockout.
                if (oldType == InputType.TYPE_CLASS_PHONE) {
                    // This will take care of following the dynamic state in disableEdits
                    editPassword.setKeyListener(digitsKeyListener);
                }

                butLaunch.setEnabled(true);
            }
        }.start();
    }
	

    //////////////////////////////////////
	/////  SUBCLASSES
	//////////////////////////////////////

	// Subclass implements the abstract methods of Plugin:
	private class SealPlugin extends Plugin {
				
		@Override
		public void onAppUpdate(final Drawable icon, final String label, final boolean initialtry, final int triesleft, final long deadline, final boolean disable) {
	        // Set before posting, so updateUI reads the new values when it runs on the UI thread.
	        mInitialTry = initialtry;
            mDisableControl = disable;

				// Update the UI on the UI thread:
				runOnUiThread(new Runnable() {
					public void run() {
						// Icon and label:
						ImageView imageView = (ImageView)findViewById(R.id.appstarted_password_appicon);
						TextView textLabel = (TextView)findViewById(R.id.appstarted_password_label);
						
						imageView.setImageDrawable(icon);
						textLabel.setText(label);

                        // Any running lockout countdown is dropped. updateUI starts a fresh one
                        // when no tries are left.
                        if (mCountdownTimer != null)
                            mCountdownTimer.cancel();

                        // Text description as well:
                        if (!mDisableControl)
                            textDescription.setText(R.string.appstarted_password_description);
                        else {
                            textDescription.setText(R.string.appstarted_password_description_disable);
                            // The button label is set only in disable mode and is never reset
                            // here.
                            butLaunch.setText(R.string.button_disable);
                        }
                        // Change keyboard, if possible and wanted:
						if (AppStartedPassword.this.sealPlugin.isPasswordNumeric() && Configuration.getShowNumericKeyboard(AppStartedPassword.this)) {
							editPassword.setInputType(InputType.TYPE_CLASS_PHONE);
							editPassword.setKeyListener(digitsKeyListener);
						}
                        editPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        editPassword.setText("");

                        updateUI(triesleft, deadline);
					}
				});
		
		}

		@Override
		public void onPassSucceeded() {
			finish();
		}

		@Override
		public void onPassFailed(final int triesleft, final long deadline) {
            // Cleared so updateUI shows the wrong-password or lockout text for this failure.
            mInitialTry = false;

			// Shall we do vibration on wrong password?
			if (Configuration.getVibratePass(AppStartedPassword.this))
				((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)) .vibrate(WRONG_PASSWORD_VIBRATE_MS);  
								
			// Handle wrong pass on UI thread
			runOnUiThread(new Runnable() {
				public void run() {
					updateUI(triesleft, deadline);
				}
			});
		}
			
	}


    // Shows the keyboard once the task has been posted back to the UI thread
    private class ShowKeyboardAsyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * Nothing runs in the background. The task only moves the keyboard request to a later turn
         * of the UI thread instead of during onCreate.
         */
        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Automatically show keyboard:
            getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            InputMethodManager imm =
                    (InputMethodManager) AppStartedPassword.this.getSystemService(Context.INPUT_METHOD_SERVICE);
            // toggleSoftInput flips the current state, so it shows the keyboard only if it is
            // hidden at this point.
            imm.toggleSoftInput(0, 0);
        }
    }

}
