/*
 * Static helpers that wipe browser data: caches, cookies, HTTP auth passwords and other stored
 * credentials, form data, history and auto-suggest entries, HTML5 web storage, and geolocation
 * permissions. clearEntireData combines most of them, but it does not include clearLocationAccess.
 * Password clearing is forced onto the main thread through runOnUiThread, while auto-suggest
 * deletion runs in a background AsyncTask.
 */
package com.pelvaro.browser;

import android.content.ContentResolver;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebStorage;
import android.webkit.WebViewDatabase;

import citrix.android.content.Context;

import com.pelvaro.Log;
import com.pelvaro.browser.contentprovider.BookmarkProviderWrapper;
import com.pelvaro.browser.downloads.DownloadManager;
import com.pelvaro.browser.tabs.TabsCache;

public class Cleanup {

    private static final String TAG = Cleanup.class.getName();

    public static void clearHistory() {
    }

    /** Remove all browser caches */
    public static void clearEntireCache() {
        TabsCache.instance().clearAllCache();
    }

    /** Remove the cookies. */
    public static void clearCookies()
    {
        // Removal happens only when cookies exist. With null callbacks, both removals run without
        // any completion notice to the caller.
        if(CookieManager.getInstance().hasCookies())
        {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().removeSessionCookies(null);
        }

    }

    /** Removes stored HTTP auth passwords and, unless skipped, the in-memory credentials */
    public static void clearPasswords(final boolean onlyFromInMemoryClean) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebViewDatabase webViewDatabase = WebViewDatabase.getInstance(MobileBrowserApplication.getCurrentApplicationContext());
                if(webViewDatabase.hasHttpAuthUsernamePassword())
                    webViewDatabase.clearHttpAuthUsernamePassword();

                if(!onlyFromInMemoryClean) {
                    WebViewClientBase.clearCredentials();
                    DownloadManager.clearCredentials(Context.getContentResolver(MobileBrowserApplication.getCurrentApplicationContext()));
                }
                Log.d(TAG, "clearing webview cached password");
                }
        });
    }

    public static void runOnUiThread(Runnable r) {
        // On the main thread the task runs at once, before the caller continues. From any other
        // thread it is posted to the main looper, so the caller may return before anything is
        // cleared.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }


    /** Clear the stored form data */
    public static void clearFormData() {
        WebViewDatabase database = WebViewDatabase.getInstance(MobileBrowserApplication.getCurrentApplicationContext());
        if (database.hasFormData()) {
            database.clearFormData();
        }
    }

    public static void clearEntireHistory(ContentResolver cr) {
        TabsCache.instance().clearAllHistory();
        // A null resolver skips the auto-suggest deletion, but tab history is still cleared.
        if (cr != null) {
            new AutoSuggestHistoryDeleter(cr).execute();
        }
    }

    public static void clearEntireFormData() {
        clearFormData();
        clearPasswords(false);
        TabsCache.instance().clearAllFormData();
    }

    /** Clear the Web Storage HTML5 API databases */
    public static void clearDatabases()
    {
        WebStorage.getInstance().deleteAllData();
    }

    /** Clear Location access */
    public static void clearLocationAccess()
    {
        GeolocationPermissions.getInstance().clearAll();
    }
    /** Clear cache, form data, passwords, history, cookies and web storage. */
    public static void clearEntireData(ContentResolver cr) {
        clearEntireCache();
        clearEntireFormData();
        // clearEntireFormData above already called clearPasswords(false), so this call clears the
        // same data again.
        clearPasswords(false);
        clearEntireHistory(cr);
        TabsCache.instance().clearAllData();
        clearCookies();
        // Same call as clearDatabases.
        WebStorage.getInstance().deleteAllData();
    }

    /**
     * Runs BookmarkProviderWrapper.deleteAutoSuggest off the main thread. The Integer it returns
     * is not used anywhere in this class, because there is no onPostExecute.
     */
    static class AutoSuggestHistoryDeleter extends AsyncTask<Void, Void, Integer> {

        private ContentResolver mContentResolver;

        public AutoSuggestHistoryDeleter(ContentResolver cr) {
            mContentResolver = cr;
        }

        @Override
        protected Integer doInBackground(Void... paths) {
            return BookmarkProviderWrapper.deleteAutoSuggest(mContentResolver);
        }
    }
}
