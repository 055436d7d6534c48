/*
 * Shows the recovery options: a checkbox for error messages, a close button and, only when the
 * launching intent carries a true unlock extra, a main-password section whose button opens
 * ChoosePass. onCreate reads that extra into the unlocked field, and both the section's visibility
 * and the password button's handler depend on it. onResume sets the checkbox from Configuration
 * each time the screen comes to the front.
 */
package com.renmeza.seallibrary.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.renmeza.seallibrary.AppServiceConn;
import com.renmeza.seallibrary.R;
import com.renmeza.seallibrary.Version;
import com.renmeza.seallibrary.utils.Configuration;
import com.renmeza.seallibrary.utils.StringObfuscator;

import java.util.ArrayList;

/**
 * UI class for the recovery screen.
 * 
 */
public class RecoveryScreen extends Activity {
  /** Obfuscated key of the boolean extra that unlocks the main password management. */
  private static final String EXTRA_ALLOW_UNLOCK =
      "fncaifdjhbliniieglgbpiiglpfcigofeaeadndopnlahlejhgfpmampaloekjocmmidafenbkjfdcjianbockpagdaidobb";

  /**
   * Used only to turn EXTRA_ALLOW_UNLOCK into the key that is looked up in the intent extras.
   */
  private final StringObfuscator obfuscator = new StringObfuscator();

  /**
   * Set once in onCreate and read by the password button's handler.
   */
  private boolean unlocked = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.recovery_screen);

    Bundle extras = getIntent().getExtras();

    if (extras != null) {
      // Bundle.getBoolean returns false when the extra is missing, so an intent without the flag
      // leaves the screen locked.
      unlocked = extras.getBoolean(obfuscator.unObfuscate(EXTRA_ALLOW_UNLOCK));

      // The main password management is only shown if the unlock flag
      // was passed.
      if (unlocked) {
        ((AppServiceConn) getApplicationContext()).newServiceConn();
        // The section is only ever made visible here; nothing in this class hides it again.
        LinearLayout passLayout = (LinearLayout) findViewById(
            R.id.recovery_screen_password_layout);

        passLayout.setVisibility(View.VISIBLE);
      }
    }

    // Button for managing the main passwords, only active if unlocked.
    Button btnSetMainPass = (Button) findViewById(R.id.recovery_screen_set_main_pass);

    btnSetMainPass.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Checked again because the button gets its listener whether or not the password section
        // was shown.
        if (unlocked) {
          // ChoosePass receives a one-element list holding Version.getSealHashCode(), put in a
          // Bundle that is itself the intent extra.
          ArrayList<Integer> listHashCodes = new ArrayList<Integer>(1);
          listHashCodes.add(Version.getSealHashCode());
          Bundle bundle = new Bundle();
          bundle.putIntegerArrayList(
              "com.renmeza.seal.ui.EXTRA_INTENT_ARRAYLIST",
              listHashCodes);
          Intent intent = new Intent(RecoveryScreen.this, ChoosePass.class);
          intent.putExtra(
              "com.renmeza.seal.ui.EXTRA_BUNDLE_INTENT_LIST", bundle);

          RecoveryScreen.this.startActivity(intent);
        }
      }
    });

    CheckBox checkBoxEnableDebug = (CheckBox) findViewById(
        R.id.recovery_screen_enable_debug);

    // Option to enable debug information.
    checkBoxEnableDebug.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Runs on every toggle, including the setChecked call in onResume when the stored value
        // differs from the box, which writes the same value back.
        Configuration.setErrorMessagesEnabled(
            RecoveryScreen.this, isChecked);
      }
    });

    // Button for closing the activity.
    Button btnClose = (Button) findViewById(R.id.recovery_screen_close);
    btnClose.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        finish();
      }
    });
  }

  @Override
  public void onResume() {
    super.onResume();

    CheckBox checkBoxEnableDebug = (CheckBox) findViewById(
        R.id.recovery_screen_enable_debug);

    // Done on every resume, not once in onCreate, so a change made elsewhere shows when the user
    // returns.
    checkBoxEnableDebug.setChecked(
        Configuration.getErrorMessagesEnabled(this));
  }
}
