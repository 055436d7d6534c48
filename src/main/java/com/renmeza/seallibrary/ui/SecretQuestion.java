/*
 * Lets the user pick a secret question from the secret_questions array, or type a custom one when
 * item 0 is chosen. It stores the question together with a SHA-1 hex hash of the answer through
 * Configuration. The EXTRA_STARTED_DURING_TUTORIAL extra selects one of two modes. In the
 * tutorial, ok acts as Back and just closes, while cancel acts as Next: it stores the question and
 * starts the next tutorial step for a result. Outside the tutorial, ok stores and closes and
 * cancel leaves without storing. Results of later steps are passed back to the caller, and outside
 * the tutorial the back key is blocked until a question exists.
 */
package com.renmeza.seallibrary.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.renmeza.seallibrary.R;
import com.renmeza.seallibrary.tutorial.TutorialPitfalls;
import com.renmeza.seallibrary.tutorial.TutorialStart;
import com.renmeza.seallibrary.utils.Configuration;
import com.renmeza.seallibrary.utils.Utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * User interface class for setting the secret question in the tutorial
 * or when the user wants to proceed to the recovery screen.
 * 
 */
public class SecretQuestion extends Activity {
  /**
   * Read once in onCreate; it decides the button labels, the click behaviour, the skip button and
   * the back-key rule.
   */
  private boolean mStartedFromTutorial = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.set_secret_question);

    Bundle extras = getIntent().getExtras();

    if (extras != null) {
      mStartedFromTutorial = extras.getBoolean("com.renmeza.seal.ui.EXTRA_STARTED_DURING_TUTORIAL");
    }

    if (mStartedFromTutorial) {
      // Display back and next buttons with the corresponding icons when the
      // tutorial is active.
      Button okButton = (Button) findViewById(R.id.set_secret_question_ok);
      // Only labels and icons change here; the swapped roles come from the click handlers below,
      // which test the same flag.
      okButton.setText(R.string.button_back);
      okButton.setCompoundDrawablesWithIntrinsicBounds(
          getResources().getDrawable(R.drawable.ic_btn_back),
          null, null, null);

      Button cancelButton =
          (Button) findViewById(R.id.set_secret_question_cancel);
      cancelButton.setText(R.string.button_next);
      cancelButton.setCompoundDrawablesWithIntrinsicBounds(
          null, null,
          getResources().getDrawable(R.drawable.ic_btn_next), null);
    }

    // The questions of the spinner are taken from the resources.
    final String[] questions = getResources().getStringArray(R.array.secret_questions);

    final Spinner spinner = (Spinner) findViewById(R.id.set_secret_question_spinner);
    ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
        getApplicationContext(), android.R.layout.simple_spinner_item, questions);
    spinnerAdapter.setDropDownViewResource(
        android.R.layout.simple_spinner_dropdown_item);

    spinner.setAdapter(spinnerAdapter);
    // Position 0 is the custom-question entry, so the screen opens with the custom input shown by
    // the listener.
    spinner.setSelection(0);
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
        TextView customText = (TextView) findViewById(R.id.set_secret_question_custom);
        EditText customEdit = (EditText) findViewById(R.id.setsecret_question_custom_question);
        // If the custom question is selected, display the input field to
        // the user and make it visible, otherwise hide it.
        if (position == 0) {
          customText.setVisibility(View.VISIBLE);
          customEdit.setVisibility(View.VISIBLE);
        } else {
          customText.setVisibility(View.GONE);
          customEdit.setVisibility(View.GONE);
        }
      }

      public void onNothingSelected(AdapterView<?> parentView) {
      }
    });

    Button okButton = (Button) findViewById(R.id.set_secret_question_ok);
    okButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // In the tutorial this button is Back, so it closes without storing anything.
        if (mStartedFromTutorial) {
          finish();
        } else {
          // The screen stays open when storeQuestion returns false, so the user can correct an
          // empty field.
          if (storeQuestion(questions)) {
            finish();
          }
        }
      }
    });

    Button cancelButton = (Button) findViewById(R.id.set_secret_question_cancel);

    // Disable the cancel button if not started from the tutorial and if
    // no secret question has been set so far.
    if (mStartedFromTutorial || Configuration.getSecretQuestion(this) != null) {
      // Outside the tutorial, cancel works only if a question was stored earlier. With none set,
      // cancel is disabled and the back key is swallowed, so storing through ok is the normal way
      // out.
      cancelButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          if (mStartedFromTutorial) {
            // Store the question and continue with the next tutorial step.
            if (storeQuestion(questions)) {
              // Allow the device admin step only for API levels >= 8.
              Intent intent;

              if (Build.VERSION.SDK_INT > 7) {
                intent = new Intent(getApplicationContext(), DeviceAdmin.class);
              } else {
                intent = new Intent(getApplicationContext(), TutorialPitfalls.class);
              }

              intent.putExtra(
                  "com.renmeza.seal.ui.EXTRA_STARTED_DURING_TUTORIAL", true);

              // The next step's result comes back to onActivityResult, which passes it on and
              // closes this screen, so a cancel or finish unwinds the whole tutorial chain.
              startActivityForResult(intent, TutorialStart.REQUEST_TUTORIAL_FINISHED);
            }
          } else {
            // Leave without storing, a secret question has already been
            // set earlier.
            finish();
          }
        }
      });
    } else {
      cancelButton.setEnabled(false);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Done in onResume rather than onCreate because the question may be stored while this screen
    // sits paused under a later step, and the user then comes back here with Back.
    if (mStartedFromTutorial) {
      // Show the skip button if a question has already been set.
      if (Configuration.getSecretQuestion(this) != null) {
        View skipPlaceholder1 = findViewById(R.id.set_secret_question_place_skip1);
        skipPlaceholder1.setVisibility(View.INVISIBLE);

        View skipPlaceholder2 = findViewById(R.id.set_secret_question_place_skip2);

        // Width 1, height 0 and weight 0.01 leave the second placeholder almost no share of the
        // row, making room for the skip button.
        LinearLayout.LayoutParams lparams =
            new LinearLayout.LayoutParams(1, 0, 0.01f);
        skipPlaceholder2.setLayoutParams(lparams);

        Button skipButton = (Button) findViewById(R.id.set_secret_question_skip);
        skipButton.setVisibility(View.VISIBLE);
        skipButton.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            // The skip button allows to skip this page if the user comes back
            // from the back button (in this case he has already entered the data).
            // Allow the device admin step only for API levels >= 8.
            Intent intent;

            if (Build.VERSION.SDK_INT > 7) {
              intent = new Intent(getApplicationContext(), DeviceAdmin.class);
            } else {
              intent = new Intent(getApplicationContext(), TutorialPitfalls.class);
            }

            intent.putExtra("com.renmeza.seal.ui.EXTRA_STARTED_DURING_TUTORIAL", true);
            startActivityForResult(intent, TutorialStart.REQUEST_TUTORIAL_FINISHED);
          }
        });
      }
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // A repeat count of 0 reacts only to the first key-down of a held back key; returning true
    // consumes the key.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
      // Ignore the back button outside the tutorial as long as no secret
      // question has been set, since a secret question is required.
      if (!mStartedFromTutorial && Configuration.getSecretQuestion(this) == null) {
        return true;
      }
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == TutorialStart.REQUEST_TUTORIAL_FINISHED) {
      // Only these two codes are passed on; any other result code keeps this screen open.
      if (resultCode == TutorialStart.RESULT_TUTORIAL_CANCELED || resultCode == TutorialStart.RESULT_TUTORIAL_OK) {
        // Pass back the code we have received to the tutorial.
        setResult(resultCode);
        finish();
      }
    }
  }

  /**
   * Stores the currently entered secrect question and answer in the
   * shared preferences.
   * 
   * @return True if no error occurred (for example empty values can't be stored),
   *         false otherwise.
   */
  private boolean storeQuestion(String[] questions) {
    // Stays false on every failure path: no selection, an empty custom question, an empty answer
    // or a missing SHA-1 algorithm. Only the two empty cases show a toast.
    boolean result = false;
    Spinner spinner = (Spinner) findViewById(R.id.set_secret_question_spinner);

    // INVALID_POSITION means nothing is selected, and then nothing is stored and false is returned
    // without a message.
    int pos = spinner.getSelectedItemPosition();

    if (pos != Spinner.INVALID_POSITION) {
      String question;

      // The custom question was entered.
      if (pos == 0) {
        EditText customEdit = (EditText) findViewById(R.id.setsecret_question_custom_question);
        question = customEdit.getText().toString();

        if (TextUtils.isEmpty(question)) {
          Toast.makeText(this, R.string.set_secret_question_q_empty, Toast.LENGTH_LONG).show();
          return result;
        }
      } else {
        // A predefined question is stored as its text from the same array the adapter shows, not
        // as an index.
        question = questions[pos];
      }

      // Get and store the answer in the shared preferences.
      EditText answerEdit = (EditText) findViewById(R.id.setsecret_question_answer);
      String answer = answerEdit.getText().toString();

      if (TextUtils.isEmpty(answer)) {
        Toast.makeText(this, R.string.set_secret_question_a_empty, Toast.LENGTH_LONG).show();
      } else {
        MessageDigest md;
        byte[] hash;

        try {
          md = MessageDigest.getInstance("SHA-1");
          // String.getBytes uses the platform default charset, and the answer is hashed exactly as
          // typed, with no trimming or case change.
          hash = md.digest(answer.getBytes());
        } catch (NoSuchAlgorithmException e) {
          return result;
        }

        // Only the hex string made from the full SHA-1 digest is stored; the typed answer is never
        // written.
        answer = Utils.toHexString(hash, 0, hash.length);

        // Question and answer are written only together and only after both checks pass, so a
        // failed attempt leaves an earlier pair as it was.
        Configuration.setSecretQuestion(this, question);
        Configuration.setSecretAnswer(this, answer);

        result = true;
      }
    }

    return result;
  }
}
