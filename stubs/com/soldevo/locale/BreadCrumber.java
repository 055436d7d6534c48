/*
 * Stand-in for the breadcrumb helper of the Locale host's platform library, which no registry
 * serves: the member that EditSituations calls, written from its caller.
 */
package com.soldevo.locale;

import android.content.Context;
import android.content.Intent;

import com.soldevo.locale.platform.R;

public final class BreadCrumber {

	public static final String EXTRA_BREADCRUMB = "com.soldevo.locale.intent.extra.BREADCRUMB";

	private BreadCrumber() {}

	/**
	 * @return The host's breadcrumb from the intent followed by the current crumb, or the current
	 * crumb alone if the host sent none.
	 */
	public static CharSequence generateBreadcrumb(Context context, Intent intent, String currentCrumb) {
		String breadcrumb = intent.getStringExtra(EXTRA_BREADCRUMB);
		if (breadcrumb == null) {
			return currentCrumb;
		}
		return context.getString(R.string.soldevo_locale_breadcrumb_format, breadcrumb,
				context.getString(R.string.soldevo_locale_breadcrumb_separator), currentCrumb);
	}
}
