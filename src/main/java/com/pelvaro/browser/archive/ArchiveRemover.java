/*
 * When run, removes one archived page by row id through ArchiveProviderHelper.removeArchive and
 * reports the outcome as an analytics event; the list screen runs it on a new thread.
 */
package com.pelvaro.browser.archive;

import android.content.Context;

import com.pelvaro.browser.analytics.AnalyticsHelper;

public class ArchiveRemover implements Runnable {

    private long mId;
    private Context mContext;

    public ArchiveRemover(Context aContext, long aId)      {
        super();
        mContext = aContext;
        mId = aId;
    }

    @Override
    public void run() {
        int countDeleted = ArchiveProviderHelper.removeArchive(citrix.android.content.Context.getContentResolver(mContext), mId);
        // Success means at least one row was updated; 0 also covers a row id that no longer
        // exists.
        AnalyticsHelper.sendEvent("OfflinePagesEvents",
                "DeleteOfflinePage", (countDeleted > 0) ? "Success" : "Failure", mContext);
    }
}
