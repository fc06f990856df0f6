/*
 * Tracks how many activities are started so the app can tell when it moves between foreground and
 * background. increment and decrement change a counter and add the count kept by
 * CtxActivityStateMediaManager. A combined total that reaches 1 is treated as coming to the
 * foreground, and a total of 0 as going to the background, except across an orientation change
 * that decrement flags. Every counter change is also inserted into the downloads provider through
 * the activity most recently passed to getInstance, so getInstance must run before increment or
 * decrement.
 */
package com.pelvaro.browser;

import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.ActivityInfo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import citrix.android.content.ContentResolver;

import com.pelvaro.Log;
import com.pelvaro.browser.downloads.Downloads;
import com.pelvaro.common.migration.CtxActivityStateMediaManager;
import com.pelvaro.common.util.Utilities;

public class ActivityStateManager {
    static final String TAG = "ActivityStateManager";

    private int mCounter = 0;
    //  variable which holds activity instance
    private static Activity sActivity;

    private boolean mIsShowing = false;

    /**
     * Static flag that decrement sets when the activity is being torn down for an orientation
     * change, so the next increment skips the foreground callback and clears it.
     */
    private static boolean sIsActivityRotation = false;

    /**
     * When set, the next increment takes its own count back. For example, a counter of 1 becomes 2
     * and then 1 again, and two inserts are queued (2, then 1).
     */
    private boolean mComingFromDownloads = false;

    private static final long MIGRATION_LAUNCH_TIME_EXPIRE_LIMIT = 2 * 60 * 1000; //120 sec


    private static ActivityStateManager sInstance;

    /**
     * A single thread runs queued inserts one at a time, so a later count can never overwrite an
     * earlier one out of order.
     */
    private static final ExecutorService sProviderExecutor = Executors.newSingleThreadExecutor();

    private ActivityStateManager(Activity activity, int activityStateCount) {
        sActivity = activity;
        mCounter = activityStateCount;
    }

    /**
     * Only the first call's count seeds the counter; later calls only replace the held activity.
     */
    public static ActivityStateManager getInstance(Activity activity, int activityStateCount) {
        if (sInstance == null) {
            synchronized (ActivityStateManager.class) {
                if (sInstance == null) {
                    sInstance = new ActivityStateManager(activity, activityStateCount);
                }
            }
        }
        // it is important that we should always hold the activity instance in activity state  manger
        // so that can be passed on for invoking content provider requests
                sActivity = activity;
        return sInstance;
    }

    public void increment() {
        mCounter++;
        sendCounterValueToDownloadProvider();

        // Example: with both counters at 0, this increment makes the total 1, and without rotation
        // that means the app came to the foreground. A pending rotation flag is cleared here
        // whatever the total is.
        if ((mCounter + CtxActivityStateMediaManager.getInstance().getCounter() == 1) && !sIsActivityRotation) {
            // here we come to foreground
            onApplicationComingToForeground();
        } else if (sIsActivityRotation){
            sIsActivityRotation = false ;
        }

        if (mComingFromDownloads) {
            mComingFromDownloads = false;
            mCounter--;
            sendCounterValueToDownloadProvider();
        }
    }

    public void decrement() {
        // The rotation flag is recomputed on every decrement, even when the counter is already
        // zero.
        if ((sActivity.getChangingConfigurations() & ActivityInfo.CONFIG_ORIENTATION) == ActivityInfo.CONFIG_ORIENTATION) {
            sIsActivityRotation = true;
        } else {
            sIsActivityRotation = false;
        }

        // Keeps the counter from going negative, and in that case nothing is sent to the provider.
        if (mCounter == 0)
            return;
        mCounter--;
        sendCounterValueToDownloadProvider();

        if ((mCounter + CtxActivityStateMediaManager.getInstance().getCounter() == 0) && !sIsActivityRotation) {
            // here we go to background
            onApplicationGoingToBackground();
        }
    }


    public void setShowing(boolean value) {
        mIsShowing = value;
    }

    public void setComingFromDownloadsPage() {
        mComingFromDownloads = true;
    }

    /**
     * The value is read now, and the insert runs on a worker thread. All calls share one worker
     * thread, so inserts reach the provider in the order they were made.
     */
    private void sendCounterValueToDownloadProvider() {
        final ContentValues values = new ContentValues();
        values.put("migration", mCounter);

        sProviderExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The activity is read when the task runs, so the insert uses whichever activity
                // is held at that moment.
                ContentResolver.insert(citrix.android.app.Activity.getContentResolver(sActivity), Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, values);

            }
        });
    }

    private void onApplicationComingToForeground() {
        Log.d(TAG, "Application coming to foreground");
        MobileBrowserApplication application = (MobileBrowserApplication) MobileBrowserApplication.getCurrentApplicationContext();
        Log.d(TAG, "Not Showing migration guide because its a playstore app");
    }

    private void onApplicationGoingToBackground() {
        Log.d(TAG, "Application going to background");
    }

    /*Check migration guide launch time has expired or not*/
    private boolean isMigrationLaunchTimeExpired() {
        boolean isExpired = false;
        MobileBrowserApplication application = (MobileBrowserApplication) MobileBrowserApplication.getCurrentApplicationContext();
        long lastMigrationGuideViewedTime = application.getPrefsInstance().getLong("last_migration_guide_viewed_time",0);
        // A missing stored time reads as the default 0 and counts as expired.
        if(lastMigrationGuideViewedTime == 0){
            isExpired = true;
        }else if((System.currentTimeMillis() - lastMigrationGuideViewedTime) >= MIGRATION_LAUNCH_TIME_EXPIRE_LIMIT){
            isExpired = true;
        }

        return isExpired;
    }

    private boolean isGracePeriodExpired(final int type, final long launchTime) {
        // Only a negative time left counts as expired; exactly zero does not.
        if (Utilities.getTimeLeftForMigration(type, launchTime, true) < 0) {
            return true;
        }
        return false;
    }
}
