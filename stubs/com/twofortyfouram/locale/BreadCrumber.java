// Stand-in for the Locale plug-in library's BreadCrumber, which no registry serves: it joins the
// host's breadcrumb extra to the plug-in's name, as the host shows it in the title.
package com.twofortyfouram.locale;

import android.content.Context;
import android.content.Intent;

public final class BreadCrumber {

	private static final String EXTRA_BREADCRUMB = "com.twofortyfouram.locale.intent.extra.BREADCRUMB";

	public static CharSequence generateBreadcrumb(Context context, Intent intent, String currentCrumb) {
		String breadcrumb = intent == null ? null : intent.getStringExtra(EXTRA_BREADCRUMB);
		if (breadcrumb == null) {
			return currentCrumb;
		}
		return breadcrumb + " > " + currentCrumb;
	}
}
