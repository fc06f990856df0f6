package com.pelvaro.util;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelvaro.Log;
import com.pelvaro.browser.tabs.TabsCache;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Decides in the background whether what the user typed is an address to load or words to
 * search for: an address whose host resolves is loaded, anything else is searched. The result
 * goes to the listener with the id of the tab it was typed in, which follows the tab when the
 * tabs are renumbered.
 */
public class UrlValidationTask extends AsyncTask<Object, Void, Boolean> implements TabsCache.WebViewIdUpdateListener {
    private static final String TAG = "UrlValidationTask";

    public interface UrlValidationListener {
        void onValidationCompleted(boolean shouldSearch, int webViewId);
    }

    private UrlValidationListener mListener;
    private int mWebViewId;

    public UrlValidationTask(UrlValidationListener listener, int webViewId) {
        mListener = listener;
        mWebViewId = webViewId;
    }

    /** params: the address (String), then optionally the listener to answer instead. */
    @Override
    protected Boolean doInBackground(Object... params) {
        String address = (String) params[0];
        if (params.length > 1 && params[1] instanceof UrlValidationListener) {
            mListener = (UrlValidationListener) params[1];
        }
        return shouldSearch(address);
    }

    static boolean shouldSearch(String address) {
        if (TextUtils.isEmpty(address) || address.trim().contains(" ")) {
            return true;
        }
        String host = Uri.parse(address.trim()).getHost();
        if (TextUtils.isEmpty(host)) {
            return true;
        }
        try {
            InetAddress.getByName(host);
            return false;
        } catch (UnknownHostException e) {
            Log.d(TAG, "Host not found: " + host);
            return true;
        }
    }

    @Override
    protected void onPostExecute(Boolean shouldSearch) {
        TabsCache.instance().removeOnIdUpdateListener(mWebViewId);
        if (mListener != null) {
            mListener.onValidationCompleted(shouldSearch, mWebViewId);
        }
    }

    @Override
    public void onWebViewIdUpdated(int newId) {
        mWebViewId = newId;
    }
}
