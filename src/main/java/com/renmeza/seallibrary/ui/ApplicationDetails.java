/*
 * Builds a dialog that describes how one protected app is locked: its icon and label, the lock
 * type, whether the main or a custom secret is used, the hint, and any linked situations. The
 * details are looked up by the app's intent hash code through the application object. Two text
 * views are filled side by side, one with labels and one with the matching values.
 */
package com.renmeza.seallibrary.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.renmeza.seallibrary.AppServiceConn;
import com.renmeza.seallibrary.R;
import com.renmeza.seallibrary.backend.MutableAppData;
import com.renmeza.seallibrary.backend.MutableAppInfos;

import java.util.Iterator;

public class ApplicationDetails extends AlertDialog {
	public ApplicationDetails(Context context, MutableAppData app) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View appDetailsView = inflater.inflate(R.layout.application_details, null);
		setView(appDetailsView);
		setIcon(new BitmapDrawable(app.getAppIcon()));
		setTitle(app.getAppLabel());
		TextView appPurpose = (TextView) appDetailsView.findViewById(R.id.application_details_desc);
		TextView appDetails = (TextView) appDetailsView.findViewById(R.id.application_details_info);
		// The application context must be an AppServiceConn, otherwise the cast fails with a
		// ClassCastException.
		MutableAppInfos details = ((AppServiceConn) context.getApplicationContext()).getApplicationDetails(app.getIntentHashCode());
		// Each label added to purpose pairs with the value line added to detailsText at the same
		// step, so the two texts line up.
		String purpose = context.getString(R.string.application_details_desc_pass);
		String detailsText = new String();
		// The pattern branch adds only the type line, so the hint label is added to purpose only
		// in the password branch.
		if (!details.mPassword) {
			detailsText += context.getString(R.string.application_details_info_pattern);
			detailsText += " " + (details.mMainPass ? context.getString(R.string.application_details_info_main) : context.getString(R.string.application_details_info_custom));
		} else {
			if (details.mNumeric)
				detailsText += context.getString(R.string.application_details_info_numeric);
			else
				detailsText += context.getString(R.string.application_details_info_password);
			detailsText += " " + (details.mMainPass ? context.getString(R.string.application_details_info_main) : context.getString(R.string.application_details_info_custom));
			purpose += "\n" + context.getString(R.string.application_details_desc_hint);
			// A missing hint is shown as a placeholder string, so the hint line is always present.
			if (details.mPasswordHint != null)
				detailsText += "\n" + details.mPasswordHint;
			else
				detailsText += "\n" + context.getString(R.string.application_details_info_nohint);
		}
		// purpose gets a single links label however many situations there are, and each situation
		// adds its own line to the details.
		if (details.mListAssignedSituations.size() > 0) {
			purpose += "\n" + context.getString(R.string.application_details_desc_links);
			Iterator<String> linkIterator = details.mListAssignedSituations.iterator();
			while (linkIterator.hasNext())
				detailsText += "\n" + linkIterator.next();
		}
		appPurpose.setText(purpose);
		appDetails.setText(detailsText);
		if (details.mDangerous)
			((TextView) appDetailsView.findViewById(R.id.application_details_dangerous)).setVisibility(View.VISIBLE);
		// With a null listener, pressing the button only dismisses the dialog.
		setButton(DialogInterface.BUTTON_NEUTRAL, context.getText(R.string.button_ok), (DialogInterface.OnClickListener) null);
	}
}
