/*
 * Adds one bookmark through BookmarkProviderWrapper on a background thread, then reports the
 * outcome on the UI thread. All inputs come from the constructor fields, and doInBackground
 * ignores its params. onPostExecute acts only when the isBookmark flag was true: success notifies
 * the optional callback, sends an analytics event and shows a toast; failure shows a toast and
 * sends a failure event.
 */
package com.pelvaro.browser.bookmark;

import android.content.Context;
import android.os.AsyncTask;

import com.pelvaro.Log;
import com.pelvaro.browser.R;
import com.pelvaro.browser.UserAlert;
import com.pelvaro.browser.analytics.AnalyticsHelper;
import com.pelvaro.browser.contentprovider.BookmarkProviderWrapper;

public class InsertBookmark extends AsyncTask<String, Void, Boolean> {


	final String TAG = InsertBookmark.class.getName();
	private Context mContext;
	private String mLabel;
	private String mURL;
	private boolean mIsBookMark;
	private byte[] mFavIcon;
	
	private AddBookmarkDialogFragment.IBookMarkUpdateCallbacks mCallback = null;

	/**
	 * Leaves mCallback null, so a successful insert is reported only by toast and analytics.
	 */
	public InsertBookmark (Context ctx, String label, String url, byte[] favicon, boolean isBookmark) {
		this.mContext = ctx;
		this.mLabel = label;
		this.mURL = url;
		this.mFavIcon = favicon;
		this.mIsBookMark = isBookmark;
	}
	
	public InsertBookmark (Context ctx, String label, String url, byte[] favicon, boolean isBookmark,
			AddBookmarkDialogFragment.IBookMarkUpdateCallbacks callback) {
		this.mContext = ctx;
		this.mLabel = label;
		this.mURL = url;
		this.mFavIcon = favicon;
		this.mIsBookMark = isBookmark;
		this.mCallback = callback;
		
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		Log.d(TAG, "doInBackground");
		// The isBookmark flag is passed to the provider as well as steering onPostExecute.
		Boolean iResult = BookmarkProviderWrapper.insertBookmark(
				citrix.android.content.Context.getContentResolver(mContext),
				mLabel, mURL, mFavIcon, mIsBookMark);
		return iResult;
	}

	@Override
	protected void onPostExecute(final Boolean result) {
		// A null result is logged and handled the same as false.
		Log.d(TAG, "onPostExecute - result : " + ((result != null && result)?"true":"false"));

		// When the flag is false, nothing is shown or sent, whatever the result.
		if(mIsBookMark) {
			if (result != null && result) {
				// The callback runs before the analytics event and toast, and only on success.
				if(mCallback!=null){
					mCallback.onItemAdded();
				}
				AnalyticsHelper.sendEvent("WebViewEvents",
						"BookMarkEvent", "ItemInserted", mContext);
				UserAlert.showToast(citrix.android.content.Context.getApplicationContext(mContext), 
						R.string.bookmark_added);
			}
			else{
				UserAlert.showToast(citrix.android.content.Context.getApplicationContext(mContext), 
						R.string.bookmark_failed);
				AnalyticsHelper.sendEvent("WebViewEvents",
						"BookMarkEvent", "Failure", mContext);
			}
		}

	}

}
