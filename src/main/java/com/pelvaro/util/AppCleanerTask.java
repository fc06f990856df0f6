package com.pelvaro.util;

import android.content.Context;
import android.os.AsyncTask;

import com.pelvaro.Log;
import com.pelvaro.browser.Cleanup;

/**
 * Clears what the browser kept before the app came under management: cache, form data,
 * passwords, history, auto-suggest entries, cookies and web storage.
 */
public class AppCleanerTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "AppCleanerTask";
    private final Context mContext;

    public AppCleanerTask(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        return null;
    }

    // WebView data is cleared on the main thread.
    @Override
    protected void onPostExecute(Void result) {
        Log.d(TAG, "Clearing the data kept before management");
        Cleanup.clearEntireData(mContext.getContentResolver());
    }
}
