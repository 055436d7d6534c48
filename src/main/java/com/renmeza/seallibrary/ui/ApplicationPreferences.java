package com.renmeza.seallibrary.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.renmeza.seallibrary.AppServiceConn;
import com.renmeza.seallibrary.R;
import com.renmeza.seallibrary.Version;
import com.renmeza.seallibrary.backend.ShellInterface;
import com.renmeza.seallibrary.tutorial.TutorialStart;
import com.renmeza.seallibrary.utils.Configuration;
import com.renmeza.seallibrary.utils.Utils;
import com.renmeza.seallibrary.utils.Versioning;

import java.util.ArrayList;
import java.util.Locale;

/**
 * This activity shows the application preferences.
 */
public class ApplicationPreferences extends PreferenceActivity {

	/* --- ListPreference to choose status bar notification --- */
	ListPreference mStatusBarNotification;

	/* --- Checkbox if apps should be covered --- */
	CheckBoxPreference mOverallControl;
	
	/**
	 * Sets up the preferences and their listeners. Some preferences are set with a click on 
	 * its own, for other actions a new Activity is called.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.preferences);

		// The control method preference is added only when ShellInterface.doesSuExist() reports
		// true; without it, this screen offers no way to change the method.
		if(ShellInterface.doesSuExist()){
			// Add a preference to choose the control method
			Preference prefChangeControlMethod = new Preference(this);
			prefChangeControlMethod.setKey("change_control_method");
			// This preference and the device admin preference both use order 3, so where they
			// appear depends on the order values of the items declared in preferences.xml.
			prefChangeControlMethod.setOrder(3);
			prefChangeControlMethod.setTitle(R.string.preferences_change_control_method_title);
			prefChangeControlMethod.setSummary(R.string.preferences_change_control_method_summary);
			//onClick: start activity without any parameters
			prefChangeControlMethod.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent changeControlMethodAction = new Intent(ApplicationPreferences.this, ChooseControlMethod.class);
					startActivity(changeControlMethodAction);
					return true;
				}
			});

			// Add the "change_control_method" preference to the general preference screen
			PreferenceScreen preferenceScreenGeneralSettings = 
				(PreferenceScreen) getPreferenceScreen().findPreference("preference_screen_general_settings");
			// The cast assumes preferences.xml declares "preference_screen_general_settings" as a
			// PreferenceScreen. A missing key or another preference type throws here.
			preferenceScreenGeneralSettings.addPreference(prefChangeControlMethod);
		}

		// Set the preference summary with the version number
		Preference prefVersionInfo = getPreferenceScreen().findPreference("preference_version_info");
		// The summary reads as the version followed by "lite" or "full", for example "<version>
		// full".
		prefVersionInfo.setSummary(Versioning.getApplicationVersion(this) + " " + (Version.isLiteVersion(this)?"lite":"full"));

		// Launch a browser on click on the help preferences
		Preference prefShowHelp = getPreferenceScreen().findPreference("preference_show_help");
		prefShowHelp.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Call the help page depending on the actual language
				String actualLanguage = Locale.getDefault().getLanguage();
				Intent viewIntent = null;
				// Only the language code is compared, so every German locale, whatever its
				// country, gets the German page. All other languages get the English page.
				if(actualLanguage.equals(Locale.GERMAN.getLanguage())){
					viewIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.vendor-de.example/de/support.html"));
				}else{
					viewIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.vendor.example/en/support.html"));
				}
				startActivity(viewIntent);
				return true;
			}
		});

		// Start an interactive dialog-based tutorial
		Preference prefShowTutorial = getPreferenceScreen().findPreference("preference_show_tutorial");
		prefShowTutorial.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent tutorialIntent = new Intent(ApplicationPreferences.this, TutorialStart.class);
				startActivity(tutorialIntent);
				return true;
			}
		});

		// Send an email to the developer
		Preference prefContact = getPreferenceScreen().findPreference("preference_contact");
		prefContact.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Utils.sendEmail(ApplicationPreferences.this, "contact@vendor.example", "Seal", "");
				return true;
			}
		});

		// Set whether apps, activities and so on should be covered or not.
		Preference prefOverallControl = getPreferenceScreen().findPreference("preference_overall_control");
		// A click listener is used, not a change listener. The checkbox toggles and stores its
		// value before this runs, so Configuration.getOverallControl is expected to return the new
		// state.
		prefOverallControl.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Set a new overall control status
				((AppServiceConn) getApplicationContext())
					.setOverallControl(Configuration.getOverallControl(ApplicationPreferences.this));

				// Update the status icon
				Intent updateNotificationAction = new Intent("com.renmeza.seal.backend.ACTION_NOTIFICATION");
				// The notification mode sent is the stored one, unchanged. The broadcast only
				// makes the receiver redraw the status icon for the new control state.
				updateNotificationAction.putExtra("com.renmeza.seal.backend.EXTRA_UPDATE_NOTIFY", 
						Configuration.getStatusBarNotification(ApplicationPreferences.this));
				sendBroadcast(updateNotificationAction);
				return true;
			}
		});

		// After clicking on the change pass preference 
		// the ChoosePass Activity is called with Seal as the only app.
		// On this activity the user can set a new pass.
		Preference prefChangeMainPass = getPreferenceScreen().findPreference("change_main_pass");
		prefChangeMainPass.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Pass Seal as app, to let the user change its password
				ArrayList<Integer> appArray = new ArrayList<Integer>(1);
				// Seal's own hash code is the single entry, so ChoosePass changes the main pass
				// instead of an app's pass. The bundle and extra keys must match the ones
				// ChoosePass reads.
				appArray.add(Version.getSealHashCode());
				Bundle bundle = new Bundle();
				bundle.putIntegerArrayList("com.renmeza.seal.ui.EXTRA_INTENT_ARRAYLIST", appArray);

				Intent intent = new Intent(ApplicationPreferences.this, ChoosePass.class);
				intent.putExtra("com.renmeza.seal.ui.EXTRA_BUNDLE_INTENT_LIST", bundle);

				startActivity(intent);
				return true;
			}
		});

		// Go to the "Set Secret Question"-Screen
		Preference prefChangeSecretQuestion = getPreferenceScreen().findPreference("change_secret_question");
		prefChangeSecretQuestion.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent changeSecretQuestionIntent = new Intent(ApplicationPreferences.this, SecretQuestion.class);
				startActivity(changeSecretQuestionIntent);
				return true;
			}
		});

		// Change device administration
		if (android.os.Build.VERSION.SDK_INT >= 8) {
			Preference prefDeviceAdmin = new Preference(this);
			prefDeviceAdmin.setKey("device_admin");
			prefDeviceAdmin.setOrder(3);
			prefDeviceAdmin.setTitle(R.string.preferences_device_admin_title);
			prefDeviceAdmin.setSummary(R.string.preferences_device_admin_summary);
			//onClick: start DeviceAdmin screen
			prefDeviceAdmin.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent goToDeviceAdminIntent = new Intent(ApplicationPreferences.this, DeviceAdmin.class);
					startActivity(goToDeviceAdminIntent);
					return true;
				}
			});

			//Add the "device_admin" preference to the general preference screen
			PreferenceScreen preferenceScreenGeneralSettings = 
				(PreferenceScreen) getPreferenceScreen().findPreference("preference_screen_general_settings");
			preferenceScreenGeneralSettings.addPreference(prefDeviceAdmin);
		}

		// Rescan all apps for dangerous ones manually
		Preference prefRescanApps = getPreferenceScreen().findPreference("rescan_apps");
		prefRescanApps.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				AppServiceConn service = (AppServiceConn) getApplicationContext();
				int numberAppsFound = service.rescanForDangerousApps();
				// A negative count shows no message and sends no broadcast. Zero gives the "none"
				// toast.
				if(numberAppsFound >= 0){
					// No dangerous apps found
					if(numberAppsFound == 0){
						Toast.makeText(ApplicationPreferences.this, 
								R.string.rescan_apps_message_none, 
								Toast.LENGTH_LONG).show();
					}else{
						// Message: Found * new dangerous Apps!
						Toast.makeText(ApplicationPreferences.this,
								getResources().getQuantityString(R.plurals.rescan_apps_plurals_message_found, 
										numberAppsFound, numberAppsFound),
										Toast.LENGTH_LONG).show();
						
						// Update UI
						Intent uiEvent = new Intent("com.renmeza.seal.backend.UPDATE_UI_EVENT");
						// The UI refresh is broadcast only when new dangerous apps were found.
						sendBroadcast(uiEvent);
					}
				}
				return true;
			}
		});
		
		// Choose how the status bar notification is shown
		mStatusBarNotification = (ListPreference) getPreferenceScreen().findPreference("preference_status_icon");
		mStatusBarNotification.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {// Update the status icon
				Intent updateNotificationAction = new Intent("com.renmeza.seal.backend.ACTION_NOTIFICATION");
				// onPreferenceChange runs before the new value is stored. Receivers must therefore
				// use this extra, not the stored setting. The list values must be integer strings,
				// or parseInt throws.
				updateNotificationAction.putExtra("com.renmeza.seal.backend.EXTRA_UPDATE_NOTIFY", Integer.parseInt((String)newValue));
				sendBroadcast(updateNotificationAction);
				updateStatusBarSummary(Integer.parseInt((String)newValue));
				
				// Returning true lets the ListPreference store the new value.
				return true;
			}
		});
		// Init the summary from the stored setting
		updateStatusBarSummary(-1);
		
		// The preference: Overall control of all apps
		mOverallControl = (CheckBoxPreference)getPreferenceScreen().findPreference("preference_overall_control");
	}

	@Override
	public void onResume(){
		super.onResume();
		// Its checkbox needs to be set each time the activity is visible, 
		// as it can change
		mOverallControl.setChecked(Configuration.getOverallControl(this));
	}
	
	private void updateStatusBarSummary(final int newValue){
		int value = newValue;
		// Any negative argument means "use the stored setting". Values outside 0–3 leave the
		// summary unchanged.
		if(value < 0){
			value = Configuration.getStatusBarNotification(this);
		}
		// Left: int value
		// Right: resource id for string
		switch(value){
		case 0:
			mStatusBarNotification.setSummary(R.string.preferences_status_icon_summary_all);
			break;
		case 1:
			mStatusBarNotification.setSummary(R.string.preferences_status_icon_summary_noicon);
			break;
		case 2:
			mStatusBarNotification.setSummary(R.string.preferences_status_icon_summary_ifdisabled);
			break;
		case 3:
			mStatusBarNotification.setSummary(R.string.preferences_status_icon_summary_nothing);
			break;
		}
	}
}
