package com.renmeza.seallibrary.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.RemoteException;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.renmeza.seallibrary.AppServiceConn;
import com.renmeza.seallibrary.R;
import com.renmeza.seallibrary.Version;
import com.renmeza.seallibrary.backend.MutableAppData;
import com.renmeza.seallibrary.backend.SealService;
import com.renmeza.seallibrary.backend.StaticActivities;
import com.renmeza.seallibrary.ui.SealMain;
import com.renmeza.seallibrary.ui.SecretQuestion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Handles versioning within the application and stores versioning data into the
 * configurations file. Processes necessary updates when new versions are
 * installed.
 * 
 * Note: Whenever a new version is introduced, the list of the known versions
 * must be adjusted in {@link Version#VERSIONS}
 * 
 */
public final class Versioning {

	/**
	 * Handles the versioning of the active application and processes necessary
	 * updates. Stores old version and current version(new version) in the
	 * configuration file. If no version was stored before, indicating a first
	 * install, the dialog will not shown up.
	 * 
	 * @param sealActivity
	 *            Activity where the Versioning got called from like the SealMain
	 * @param sealService
	 *            Service where the Versioning got called from
	 * @param openedFromMainMenu
	 *            If <tt>true</tt>, whatsnew or downgrade messages will be
	 *            displayed in addition. Otherwise only 'safe' versioning
	 *            background processing will be processed.
	 * 
	 *            Note: Either some activity or some service can be "null"
	 */
	public static void handleVersioning(SealMain sealActivity,
			SealService sealService, boolean openedFromMainMenu) {

		final Context context;
		if (sealActivity != null) {
			context = sealActivity;
		} else if (sealService != null) {
			context = sealService;
		} else {
			return;
		}
		final String currVersion = Configuration.getCurrVersion(context);
		// current version from the package manager
		final String versionName = getApplicationVersion(context);

		// An empty stored version means a first install. Only the current version is stored and no
		// dialog is shown.
		if (currVersion.equals("")) { // first time install
			Configuration.setCurrVersion(context, versionName);
			return;
		}

		if (!currVersion.equals(versionName)) {

			// Update Configurations
			Configuration.setCurrVersion(context, versionName);
			Configuration.setOldVersion(context, currVersion);
			Configuration.setFirstUserStart(context, true);

			// upgrade to newer version
			if (isNewerVersion(currVersion)) {
				// set up state from old version of application
				if (sealService != null) {

					// With a service, changes run directly. From an activity they go through the
					// application object, which must be an AppServiceConn.
					doBackgroundChanges(
							sealService, versionName, currVersion);
				} else {
					((AppServiceConn) context.getApplicationContext())
							.initiateVersionUpdate(versionName, currVersion);
				}

			}

		}

		// Read after an update found above is stored, so it holds the version that was replaced.
		final String oldVersion = Configuration.getOldVersion(context);

		// do front end changes
		if (openedFromMainMenu && Configuration.getFirstUserStart(context)) {
			if (isNewerVersion(oldVersion)) {
				// Show up the "What's New" dialog if there is no
				// real downgrade of the application
				LayoutInflater factory = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View whatsnew = factory.inflate(R.layout.whatsnew, null);

				AlertDialog.Builder whatsnewDialog = new AlertDialog.Builder(context);
				whatsnewDialog.setCancelable(false);
				whatsnewDialog.setTitle(R.string.whatsnew_title);
				whatsnewDialog.setIcon(R.drawable.icon);

				String text = context.getString(R.string.whatsnew_text,
						versionName);

				// change font for heading and add the link for changelog
				int idx = text.indexOf("\n");
				int idxChangelog = text.lastIndexOf(" ") + 1;
				SpannableString spannable = new SpannableString(text);
				spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, idx, 0);
				spannable.setSpan(new ForegroundColorSpan(Color.rgb(0, 200, 0)),
						0, idx, 0);
				spannable.setSpan(new ForegroundColorSpan(Color.rgb(255, 255,
						255)), idx, idxChangelog - 1, 0);

				URLSpan link;
				// A German locale links to the German changelog. Every other locale gets the
				// English one.
				if (Locale.getDefault().getLanguage()
						.equals(Locale.GERMAN.getLanguage())) {
					link = new URLSpan(
							"http://www.appmaker.example/de/changelog.html");
				} else {
					link = new URLSpan(
							"http://www.appmaker.example/en/changelog.html");
				}
				spannable.setSpan(link, idxChangelog, spannable.length(), 0);

				// wire spannable into textview
				TextView whatsnewText = (TextView) whatsnew
						.findViewById(R.id.whatsnew_text);
				whatsnewText.setText(spannable, TextView.BufferType.SPANNABLE);
				whatsnewText.setMovementMethod(LinkMovementMethod.getInstance());

				whatsnewDialog.setView(whatsnew);
				whatsnewDialog.setNeutralButton(R.string.button_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								// The flag is cleared only here, so the dialog reappears on every
								// main-menu start until OK is pressed.
								Configuration.setFirstUserStart(context, false);
								// Only upgrades from the first three listed versions open the
								// secret question setup.
								if ((oldVersion.equals(Version.VERSIONS[0])
										|| oldVersion.equals(Version.VERSIONS[1]) || oldVersion
											.equals(Version.VERSIONS[2]))) {
									// if upgrading from one of the first
									// versions, setup secret question
									Intent secret = new Intent(context,
											SecretQuestion.class);
									context.startActivity(secret);
								}
							}
						});
				whatsnewDialog.show();

			} else {

				AlertDialog.Builder downgrade = new AlertDialog.Builder(context);
				downgrade.setCancelable(false);
				downgrade.setIcon(android.R.drawable.ic_dialog_alert);
				downgrade.setTitle(R.string.downgrade_title);
				downgrade.setMessage(R.string.downgrade_message);

				downgrade.setNeutralButton(R.string.button_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								Configuration.setFirstUserStart(context, false);

							}
						});
				downgrade.show();
			}
		}
	}

	/**
	 * True only if the version appears in Version.VERSIONS at any index except the last. Unlisted
	 * versions, including the last entry, give false, which leads to the downgrade dialog.
	 */
	private static boolean isNewerVersion(String compVersion) {
		for (int i = 0; i < Version.VERSIONS.length - 1; i++) {
			if (Version.VERSIONS[i].equals(compVersion))
				return true;
		}
		return false;
	}

	/**
	 * Returns the application version determined by
	 * <code>versionName</code>.
	 * 
	 * @param context
	 *            Context of the Application where the method is called
	 * @return Version of the application
	 */
	public static String getApplicationVersion(Context context) {
		// Stays "" if the package lookup fails.
		String version = "";

		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			version = pi.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			// cannot occur, the own package name is always available
		}

		return version;
	}

	/**
	 * Adjusts the stored data of the service after an update from the given
	 * old version to the given new version.
	 * 
	 * @param sealService
	 *            Service where the changes should be made
	 * @param newVersion
	 *            New verison of the application
	 * @param oldVersion
	 *            Old version of the application
	 */
	public static void doBackgroundChanges(final SealService sealService,
			String newVersion, String oldVersion) {

		// Any null argument makes this a no-op.
		if (sealService == null || newVersion == null || oldVersion == null)
			return;
		if (oldVersion.equals(Version.VERSIONS[0])) {
			try {
				// add the uninstaller of the app to the application list
				List<Intent> intentlist = new ArrayList<Intent>(1);
				// Empty type and category values leave those fields unset on the rebuilt intent.
				Intent intentSeal = Utils
						.intentFromIdentifier("action="
								+ Intent.ACTION_DELETE
								+ ";"
								+ "data=package:com.renmeza.seal;type=;component=com.android.packageinstaller/com.android.packageinstaller.UninstallerActivity;category=");
				intentlist.add(intentSeal);
				// Each stub call is skipped while the service stub is null.
				if (sealService.myServiceStub != null) {
					sealService.myServiceStub.addNewApplications(intentlist,
							false, false, null, false);
				}

				// set the state of the application with this hash code
				List<Integer> listHashCodes = new ArrayList<Integer>(1);
				listHashCodes.add(StaticActivities.HASH_CODE_UNINSTALLER);
				if (sealService.myServiceStub != null) {
					sealService.myServiceStub.setApplicationsState(true,
							listHashCodes, true, false, false);
				}

			} catch (RemoteException e) {
				// Failures here are reported, whereas failures in the trimming step below are
				// ignored.
				Utils.sendErrorMessage(sealService, e);
			}
		}
		if (oldVersion.equals(Version.VERSIONS[1])
				&& newVersion.equals(Version.VERSIONS[2])) {
			// also do the steps for an update from the first version
			doBackgroundChanges(sealService, Version.VERSIONS[2],
					Version.VERSIONS[0]);
		}
		if (oldVersion.equals(Version.VERSIONS[4])
				&& newVersion.equals(Version.VERSIONS[5])) {
			// nothing to do here
		}
		// Depends only on the new version, so it runs on every upgrade to this entry, whatever the
		// old version was.
		if (newVersion.equals(Version.VERSIONS[7])) {
			// remove all but the first two applications and situations

			if (sealService.myServiceStub != null) {
				try {
					List<MutableAppData> appList = sealService.myServiceStub
							.queryAllApplications();
					int maxSize = appList.size();
					if (maxSize > 2) {
						// the first two applications stay in the list
						List<Integer> hashcodes = new ArrayList<Integer>();
						// Applications from index 2 on are removed by their intent hash code.
						for (int i = 2; i < maxSize; i++) {
							hashcodes.add(appList.get(i).getIntentHashCode());
						}
						sealService.myServiceStub.removeApplications(hashcodes);

					}
					List<String> situationList = sealService.myServiceStub
							.queryAllSituations();
					maxSize = situationList.size();
					if (maxSize > 2) {
						// the first two situations stay in the list
						List<Integer> ids = new ArrayList<Integer>();
						for (int i = 2; i < maxSize; i++) {
							// Each situation string must start with a numeric id followed by ":".
							ids.add(Integer.valueOf(situationList.get(i).split(
									":")[0]));
						}
						sealService.myServiceStub
								.deleteSituations(ids, false);

					}
				} catch (RemoteException e) {
					// ignore failed clearing attempts
					return;
				}

			}
		}

	}
}
