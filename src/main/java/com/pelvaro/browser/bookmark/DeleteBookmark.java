/*
 * Removes one bookmark by id through the provider wrapper and reports success or failure as an
 * analytics event; the list runs it on a separate thread.
 */
package com.pelvaro.browser.bookmark;

import android.content.Context;

import com.pelvaro.browser.analytics.AnalyticsHelper;
import com.pelvaro.browser.contentprovider.BookmarkProviderWrapper;

public class DeleteBookmark implements Runnable {
    private Context mContext;
    private long mId;

    public DeleteBookmark(Context c, long id) {
        mContext = c;
        mId = id;
    }

    @Override
    public void run() {
        boolean status = BookmarkProviderWrapper.removeBookMarkFromItem(
                citrix.android.content.Context.getContentResolver(mContext), mId);
        AnalyticsHelper.sendEvent("BookMarkEvents", "BookMarkDeleted", status? "Success" : "Failure",mContext);
    }
}
