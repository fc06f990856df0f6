/*
 * Cancel listener that keeps a reference to the activity but does nothing when a dialog is
 * cancelled.
 */
package com.pelvaro.browser;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnCancelListener {

	final WebViewActivity activity;

	DialogCancelListener(WebViewActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
	}
}
