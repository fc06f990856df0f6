/*
 * Changes the home page off the main thread, then reports the outcome on it. doInBackground either
 * deletes the bookmark whose id is passed as params[0] or sets the given label, URL and favicon as
 * a user home page. onPostExecute then chooses the toast, sends analytics events and a user
 * property, and passes the new home page to the callback. The home page is read before the change
 * so the result can be reported as added or updated.
 */
package com.pelvaro.browser.homepage;

import android.content.Context;
import android.os.AsyncTask;

import com.pelvaro.browser.R;
import com.pelvaro.browser.UserAlert;
import com.pelvaro.browser.analytics.AnalyticsHelper;

public class HomePageUpdater extends AsyncTask<String, Void, HomePageInfo>
{
    final String TAG = HomePageUpdater.class.getName();
    boolean mIsBookMark = false;
    IHomePageUpdaterCallback mCallBack;
    private Context mContext;
    private String mLabel;
    private String mURL;
    private boolean mIsDeleteRequest;
    private byte[] mFavIcon;
    private HomePageInfo mHomePageInfo;

    public interface IHomePageUpdaterCallback
    {
        void onHomePageUpdated(HomePageInfo homePageInfo);
    }

    public HomePageUpdater(Context context, IHomePageUpdaterCallback callBack,
                           String label, String url, byte[] favicon,
                           boolean isDeleteRequest)
    {
        mContext = context;
        mLabel = label;
        mURL = url;
        mFavIcon = favicon;
        mCallBack = callBack;
        mIsDeleteRequest = isDeleteRequest;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    /**
     * Deletion needs params[0] to be a decimal bookmark id, since Long.parseLong throws otherwise.
     * Null is returned for a delete and for a failed set; on success the home page is read again
     * from the provider.
     */
    @Override
    protected HomePageInfo doInBackground(String... params)
    {
        // remove home page
        // add home page
        mHomePageInfo =
                HomePageProviderHelper.getHomePage(citrix.android.content.Context.getContentResolver(mContext));

        if (mIsDeleteRequest)
        {
            HomePageProviderHelper.removeBookmark(citrix.android.content.Context.getContentResolver(mContext),
                                                  Long.parseLong(params[0]));
            return null;
        }
        else if (HomePageProviderHelper.insertOrUpdateHomePage(citrix.android.content.Context.getContentResolver(mContext),
                                                               mLabel, mURL, mFavIcon, false))
        {
            return HomePageProviderHelper.getHomePage(citrix.android.content.Context.getContentResolver(mContext));
        }

        return null;
    }

    @Override
    protected void onPostExecute(HomePageInfo homePageInfo)
    {
        boolean success = false;
        // This default message stays for updates and deletes; a failed set or a first-time add
        // replaces it.
        int resourceID = R.string.home_page_updated; // Edit operation success message

        // A delete is always reported as cleared, whatever the removal returned, and success stays
        // false, so the user property becomes NotSet.
        if (mIsDeleteRequest)
        {
            AnalyticsHelper.sendEvent("HomePageEvents", "HomePageCleared", null, mContext);
        }
        else
        {
            if (homePageInfo == null)
            {
                resourceID = R.string.set_homepage_failed;
                AnalyticsHelper.sendEvent("HomePageEvents", "HomePageSet", "Failure", mContext);
            }
            else
            {
                // No home page before this change means it was added rather than replaced.
                if (mHomePageInfo == null)
                {
                    resourceID = R.string.home_page_added;
                    AnalyticsHelper.sendEvent("HomePageEvents", "HomePageSet", "Success", mContext);
                }
                else
                {
                    AnalyticsHelper.sendEvent("HomePageEvents", "HomePageUpdated", "Success", mContext);
                }

                success = true;

                if (mCallBack != null)
                    mCallBack.onHomePageUpdated(homePageInfo);
            }
        }

        if (success)
        {
            // success is set only in the branch where homePageInfo is non-null, so this call
            // cannot receive null.
            AnalyticsHelper.sendUserProperty(mContext, "IsHomePageSet", homePageInfo.isSetByPolicy() ? "SetByPolicy" : "SetByUser");
        }
        else
        {
            AnalyticsHelper.sendUserProperty(mContext, "IsHomePageSet", "NotSet");
        }

        UserAlert.showToast(citrix.android.content.Context.getApplicationContext(mContext), resourceID);
    }
}
