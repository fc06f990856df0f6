/*
 * Updates one bookmark row, by id, with the given ContentValues on a background thread, then
 * reports on the UI thread. A result above 0 counts as success and triggers the optional callback,
 * an analytics event and a toast. Any other result sends a failure event and shows a failure
 * toast. Unlike the insert task, the outcome is always reported.
 */
package com.pelvaro.browser.bookmark;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.pelvaro.Log;
import com.pelvaro.browser.R;
import com.pelvaro.browser.UserAlert;
import com.pelvaro.browser.analytics.AnalyticsHelper;
import com.pelvaro.browser.contentprovider.BookmarkProviderWrapper;

public class UpdateBookMark extends AsyncTask<String, Void, Integer>{
	
	
	final String TAG = UpdateBookMark.class.getName();
	private ContentValues mValues;
	private Context mContext;
	private long mId;
	
	private AddBookmarkDialogFragment.IBookMarkUpdateCallbacks mCallback = null;


	/**
	 * Leaves mCallback null, so success is reported only by toast and analytics.
	 */
	public UpdateBookMark (Context ctx, long id, ContentValues values) {
		this.mContext = ctx;
		this.mId = id;
		this.mValues = values;

	}
	
	public UpdateBookMark (Context ctx, long id, ContentValues values,
			AddBookmarkDialogFragment.IBookMarkUpdateCallbacks callback) {
		this.mContext = ctx;
		this.mId = id;
		this.mValues = values;
		this.mCallback = callback;

	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Integer doInBackground(String... params) {
		Log.d(TAG, "doInBackground");
		// The Integer returned here is what onPostExecute tests against 0.
		return BookmarkProviderWrapper.updateBookmark(
				citrix.android.content.Context.getContentResolver(mContext),
				mId, mValues);
	}

	@Override
	protected void onPostExecute(final Integer result) {
		Log.d(TAG, "onPostExecute - result" + result);
		// The callback runs only on success, before the analytics event and toast.
		if(mCallback != null && result >0) {
			mCallback.onItemUpdated();
		}
		// Zero or a negative value takes the failure branch.
		if(result > 0)
		{	
			Log.i(TAG, "Favorite updated");
			AnalyticsHelper.sendEvent("WebViewEvents",
					"BookMarkEvent","ItemUpdated", mContext);
			UserAlert.showToast(citrix.android.content.Context.
					getApplicationContext(mContext),
					R.string.bookmark_updated);
		}
		else
		{
			Log.e(TAG,"Could not update favorite");
			AnalyticsHelper.sendEvent("WebViewEvents",
					"BookMarkEvent","Failure", mContext);
			UserAlert.showToast(citrix.android.content.Context.
					getApplicationContext(mContext),
					R.string.bookmark_update_failed);
		}
		
	}
}
