/*
 * Handles the confirming button of the exit dialog. It records a back-button exit analytics event,
 * then finishes the activity.
 */
package com.pelvaro.browser;

import android.content.DialogInterface;

import citrix.android.app.Activity;

import com.pelvaro.browser.analytics.AnalyticsHelper;

class ExitDialogPositiveListener implements DialogInterface.OnClickListener {

	final WebViewActivity activity;

	ExitDialogPositiveListener(WebViewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Yes Button
		AnalyticsHelper.sendEvent("WebViewEvents", "Exit", "BackButton", Activity.getApplicationContext(this.activity));

		// The event is sent first, while the activity is still running.
		activity.finish();
	}
}
