/*
 * Receives the result of loading an archived (offline) page. On success it sets the activity's
 * address to the archived page's URL, opens a new tab and loads the page there. Both success and
 * failure send an offline-pages analytics event.
 */
package com.pelvaro.browser;

import citrix.android.app.Activity;

import com.pelvaro.browser.analytics.AnalyticsHelper;
import com.pelvaro.browser.archive.ArchiveRetreivalAsyncTask;
import com.pelvaro.browser.archive.ArchivedPageInfo;

class ArchiveRetrievalCallback implements ArchiveRetreivalAsyncTask.IArchiveRetreivalCallback {

	final WebViewActivity activity;

	ArchiveRetrievalCallback(WebViewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onRetreivalSuccess(ArchivedPageInfo pageInfo) {

		this.activity.m_address = pageInfo.getUrl();
		// m_address is set before this check, so it changes even when addTab returns false and
		// nothing is loaded.
		if (this.activity.addTab("", false)) {
			this.activity.loadAddress(pageInfo);
			this.activity.onPostNewIntent();
		}
		AnalyticsHelper.sendEvent("OfflinePagesEvents", "ArchiveRetrieval", "ArchiveRetrivalSuccess", Activity.getApplicationContext(this.activity));
	}

	@Override
	public void onRetreivalFailed() {
		AnalyticsHelper.sendEvent("OfflinePagesEvents", "ArchiveRetrieval", "ArchiveRetrivalFailed", Activity.getApplicationContext(this.activity));
	}
}
