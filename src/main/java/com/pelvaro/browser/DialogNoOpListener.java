/*
 * Dialog click listener that keeps a reference to the activity and ignores every button click.
 */
package com.pelvaro.browser;

import android.content.DialogInterface;

class DialogNoOpListener implements DialogInterface.OnClickListener {

	final WebViewActivity activity;

	DialogNoOpListener(WebViewActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
