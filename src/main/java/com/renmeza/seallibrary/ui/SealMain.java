/*
 * Sets up the entry screen. Creating it checks purchases, opens the service connection and runs
 * the first versioning pass. It then either starts the tutorial for a result or runs the second
 * versioning pass at once, and builds two tabs hosting TabApplications and TabSituations. The
 * tutorial's result arrives in onActivityResult: any code other than RESULT_TUTORIAL_OK closes
 * this activity, while OK sets showCongrats and broadcasts the request to start the notification.
 * onResume then shows the congratulation toast once.
 */
package com.renmeza.seallibrary.ui;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.Toast;

import com.renmeza.seallibrary.AppServiceConn;
import com.renmeza.seallibrary.R;
import com.renmeza.seallibrary.billing.PurchaseCheck;
import com.renmeza.seallibrary.tutorial.TutorialStart;
import com.renmeza.seallibrary.utils.Configuration;
import com.renmeza.seallibrary.utils.Versioning;

/**
 * This is the UI class which is started when SealLibrary is opened.
 * It contains the tabs for the applications and the situations.
 * 
 */
public class SealMain extends TabActivity {
  /**
   * Set in onActivityResult and used up in onResume; Android delivers the result before onResume,
   * so the toast appears right when the tutorial returns.
   */
  private boolean showCongrats = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Make a single check for purchases that are missing in the
    // shared preferences.
    PurchaseCheck.checkPurchases(this);

    // Connect to the service.
    ((AppServiceConn) getApplicationContext()).newServiceConn();

    // First versioning pass; the second pass is done once the tutorial
    // has been finished.
    Versioning.handleVersioning(this, null, false);

    // Start the tutorial if it has not been finished successfully.
    if (!Configuration.isTutorialSuccessfullyFinished(this)) {
      // Started for a result so that onActivityResult learns whether the tutorial succeeded or
      // must close the app.
      Intent tutorialIntent = new Intent(this, TutorialStart.class);
      // This lets the tutorial start class show an alert if the tutorial is
      // cancelled.
      tutorialIntent.putExtra("com.renmeza.seal.ui.EXTRA_ALERT_IF_CANCEL", true);
      // Use for result because the notification has to be displayed when
      // we get to the main menu.
      startActivityForResult(tutorialIntent, TutorialStart.REQUEST_TUTORIAL_FINISHED);
    } else {
      // The tutorial has finished, so complete the versioning.
      Versioning.handleVersioning(this, null, true);
    }

    // The tabs are built even while the tutorial is starting, so they are ready underneath when it
    // returns.
    setContentView(R.layout.main);
    TabHost tabs = getTabHost();

    // Add the tabs for protected applications and for the situation list.
    TabHost.TabSpec applicationsTab = tabs.newTabSpec("tab_applications");

    Drawable apps;
    Drawable situations;

    // Build.VERSION.SDK is the API level as a string, so only the exact values "3" and "4" select
    // the _15 drawables and every other level gets the default ones.
    if (Build.VERSION.SDK.equals("3") || Build.VERSION.SDK.equals("4")) {
      // Separate images for SDK levels 3 and 4.
      apps = getResources().getDrawable(R.drawable.tab_applications_15);
      situations = getResources().getDrawable(R.drawable.tab_situations_15);
    } else {
      apps = getResources().getDrawable(R.drawable.tab_applications);
      situations = getResources().getDrawable(R.drawable.tab_situations);
    }

    applicationsTab.setIndicator(getString(R.string.seal_main_applications), apps);
    // Each tab hosts a whole activity, which the TabHost starts from the intent given as content.
    applicationsTab.setContent(new Intent(this, TabApplications.class));

    tabs.addTab(applicationsTab);

    TabHost.TabSpec situationsTab = tabs.newTabSpec("tab_situations");

    situationsTab.setIndicator(getString(R.string.seal_main_situations), situations);
    situationsTab.setContent(new Intent(this, TabSituations.class));

    tabs.addTab(situationsTab);
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Show a notification at the end of the tutorial.
    if (showCongrats) {
      // Cleared before the toast is shown, so later resumes don't show it again.
      showCongrats = false;
      Toast.makeText(this, R.string.seal_main_finished_tutorial, Toast.LENGTH_LONG).show();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == TutorialStart.REQUEST_TUTORIAL_FINISHED) {
      // Any code other than RESULT_TUTORIAL_OK, whatever the tutorial returned, ends this
      // activity.
      if (resultCode != TutorialStart.RESULT_TUTORIAL_OK) {
        // If the tutorial has been unsuccessful, exit Seal at once
        // because we can not continue.
        finish();
      } else if (resultCode == TutorialStart.RESULT_TUTORIAL_OK) {
        showCongrats = true;

        // Start the notification by sending a broadcast.
        Intent intent = new Intent("com.renmeza.seal.backend.ACTION_NOTIFICATION");
        // The extra tells the receiver of ACTION_NOTIFICATION to start the notification, not stop
        // it.
        intent.putExtra("com.renmeza.seal.backend.EXTRA_START_NOTIFY", true);
        sendBroadcast(intent);
      }
    }
  }
}
