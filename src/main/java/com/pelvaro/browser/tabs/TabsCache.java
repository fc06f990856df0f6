/*
 * Keeps one process-wide registry of open browser tabs, mapping integer tab indexes to WebViews,
 * with a per-index mobile/desktop user-agent flag and per-index lists of history URLs marked dirty
 * by a user-agent toggle. addWebView hands out increasing indexes and compacts them through
 * resetWebViewIndexes once the counter overflows, telling registered listeners each new id.
 * removeWebview destroys a view and, if it was the most recent tab, moves the last-tab pointer to
 * the nearest lower index. The toggle methods flip a tab's agent, record its back/forward URLs as
 * dirty, and isUrlDirty consumes those entries one at a time.
 */
package com.pelvaro.browser.tabs;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import citrix.android.webkit.WebSettings;

import com.pelvaro.Log;
import com.pelvaro.browser.WebViewActivity;
import com.pelvaro.browser.analytics.AnalyticsHelper;
import com.pelvaro.mdx.sdk.MDXProvider;
import com.pelvaro.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Encapsulation to hold all the information that would be needed to
 * retrieve a WebView.
 */
public class TabsCache {
    private static final String TAG = TabsCache.class.getName();

    public static final String MOBILE_AGENT = "Mobile";

    private static TabsCache sTabsCache = new TabsCache();

    /**
     * Tab index to WebView; lookups by view.getId() assume each view's id equals its index, which
     * resetWebViewIndexes enforces with setId.
     */
    private ConcurrentHashMap<Integer, WebView> mWebViewsCached =
                new ConcurrentHashMap<Integer, WebView>();

    /**
     * True means the tab uses the mobile user agent; written per index here and read by view id in
     * isMobileSiteLoadedInTab.
     */
    private SparseBooleanArray mMobileViewCache = new  SparseBooleanArray();

    private HashMap<Integer, List<String>> mDirtyUrls = new HashMap<Integer, List<String>>();

    /**
     * Listeners keyed by a tab's old index, created lazily on first registration.
     */
    private HashMap<Integer, WebViewIdUpdateListener> mWebViewIdUpdateListener;

    /**
     * mNewTabIndex is the next index to hand out; mLastTabIndex of -1 means no tab has been added
     * yet.
     */
    private int mNewTabIndex = 0, mLastTabIndex = -1;

    private TabsCache() { }

    /**
     * Returns a single common instance of the global cache.
     * @return single instance of the cache
     */
    public static TabsCache instance() {
        return sTabsCache;
    }

    public interface WebViewIdUpdateListener{
        void onWebViewIdUpdated(int newId);
    }

    public void removeOnIdUpdateListener(int id){
        if(mWebViewIdUpdateListener != null){
            mWebViewIdUpdateListener.remove(id);
        }
    }

    public void setOnWebViewIdUpdatedListener(int oldId, WebViewIdUpdateListener listener){
        if(mWebViewIdUpdateListener == null){
            mWebViewIdUpdateListener = new HashMap<Integer, TabsCache.WebViewIdUpdateListener>();
        }
        mWebViewIdUpdateListener.put(oldId, listener);
    }

    /**
     * Destroys every view before emptying the map; mNewTabIndex is left as is, so later tabs keep
     * counting upward.
     */
    public void clearAll() {
        Collection<WebView> c = mWebViewsCached.values();
        Iterator<WebView> iterator = c.iterator();

        while (iterator.hasNext()) {
            WebView wv = iterator.next();
            cleanup(wv);
        }

        mWebViewsCached.clear();
    }

    public void clearAllData() {
        Collection<WebView> c = mWebViewsCached.values();

        for (WebView wv : c) {
            // Private-browsing is checked per view, so with it off the loop touches nothing.
            if (WebViewActivity.getBrowserApplication().getPrivateBrowsing()) {
                wv.clearHistory();
                wv.clearFormData();
                wv.clearCache(true);
                wv.clearSslPreferences();
            }
        }
    }

    public void clearAllCache() {
        Collection<WebView> c = mWebViewsCached.values();

        for (WebView wv : c) {
            wv.clearCache(true);
        }
    }

    public void clearAllHistory() {
        Collection<WebView> c = mWebViewsCached.values();

        for (WebView wv : c) {
            wv.clearHistory();
        }
    }

    public void clearAllFormData() {
        Collection<WebView> c = mWebViewsCached.values();

        for (WebView wv : c) {
            wv.clearFormData();
        }
    }

    /**
     * Stops and tears down one view; private-browsing data is wiped before destroy because the
     * view is unusable afterwards.
     */
    private void cleanup(WebView wv) {
        wv.onPause();
        wv.stopLoading();
        citrix.android.webkit.WebView.removeAllViews(wv);

        if (WebViewActivity.getBrowserApplication().getPrivateBrowsing()) {
            wv.clearHistory();
            wv.clearFormData();
            wv.clearCache(true);
            wv.clearSslPreferences();
        }
        // Keys are never negative, so an id of -1 no longer matches any tab index in the id-keyed
        // caches.
        wv.setId(-1);
        wv.destroy();
    }

    public void pauseWebView() {
        Log.d(TAG, "Pausing webview");
        for (WebView wv : mWebViewsCached.values()) {
            wv.onPause();
        }
    }

    /**
     * Returns the remaining tab count; an unknown index returns the current count without any
     * change.
     */
    public int removeWebview(int index) {
        WebView wv = mWebViewsCached.get(index);
        if (wv == null) {
            return mWebViewsCached.size();
        }

        cleanup(wv);
        synchronized (this) {
            mWebViewsCached.remove(index);
            if(mLastTabIndex == index){
                updateLastIndex();
            }
        }

        return mWebViewsCached.size();
    }

    /**
     * Moves mLastTabIndex to the largest remaining key below it, or to the largest key overall if
     * none is lower; with no keys it stays unchanged.
     */
    public void updateLastIndex(){

        ArrayList<Integer> keyList = new ArrayList<Integer>(mWebViewsCached.keySet());
        if(keyList.size() > 0){
            Collections.sort(keyList);
            //Binary search
            int start = 0;
            int end = keyList.size() - 1;
            int index = keyList.size() - 1;
            int mid;
            // Example: keys [0,2,5], last 3: mid 1 gives start 1; then mid equals start, key 5 is
            // not below 3, so break with start 1 and last becomes 2. Keys [4,5], last 3: end drops
            // to -1, key 4 is not below 3, so last becomes 5.
            while (start < end) {
                mid = (start + end) / 2;
                if (keyList.get(mid) >= mLastTabIndex) {
                    end = mid - 1;
                } else if(mid == start){
                    mid += 1;
                    if(keyList.get(mid) < mLastTabIndex){
                        start = end;
                    }
                    break;
                } else {
                    start = mid;
                }
            }

            if (keyList.get(start) < mLastTabIndex) {
                index = start;
                mLastTabIndex = keyList.get(index);
            } else {
                index = keyList.size() - 1;
                mLastTabIndex = keyList.get(index);
            }
        }
    }

    /**
     * Returns the index assigned to the view and makes it the last tab; new tabs start flagged
     * mobile.
     */
    public synchronized int addWebView(WebView wv) {

        // The post-increment below wraps past Integer.MAX_VALUE into negatives, which triggers
        // compacting existing tabs to 0..n-1.
        if(mNewTabIndex < 0){
            resetWebViewIndexes();
        }
        mWebViewsCached.put(mNewTabIndex, wv);
        mMobileViewCache.put(mNewTabIndex, true);
        mLastTabIndex = mNewTabIndex;
        return mNewTabIndex++;
    }

    public synchronized void replaceWebView(int index, WebView newWebView) {
        if(mWebViewsCached.containsKey(index)){
            mWebViewsCached.replace(index, newWebView);
        }
    }

    /**
     * Rebuilds both caches with keys renumbered in sorted order, e.g. keys [3,7,9] become [0,1,2].
     */
    private void resetWebViewIndexes(){

        ConcurrentHashMap<Integer, WebView> webViews = new ConcurrentHashMap<Integer, WebView>();
        SparseBooleanArray mobileIndexes = new SparseBooleanArray();

        ArrayList<Integer> keyList = new ArrayList<Integer>(mWebViewsCached.keySet());
        Collections.sort(keyList);
        int i=0;
        for(int key : keyList){
            WebView webView = mWebViewsCached.get(key);
            webViews.put(i, webView);
            webView.setId(i);
            // The mobile flag is derived from whether the current agent string contains "Mobile",
            // not copied from the old cache.
            mobileIndexes.put(i, webView.getSettings().getUserAgentString().contains(MOBILE_AGENT));

            // Listeners are looked up by the old key and told the new one; their map entries keep
            // the old keys.
            WebViewIdUpdateListener listener = mWebViewIdUpdateListener.get(key);
            if(listener != null){
                listener.onWebViewIdUpdated(i);
            }
            i++;
        }

        mWebViewsCached = webViews;
        mMobileViewCache = mobileIndexes;

        TabBarTablet.updateTabIndexes();
        // Next index continues right after the compacted range, e.g. 3 after three tabs.
        mNewTabIndex = mWebViewsCached.size();
    }

    public synchronized int  getLastIndex() {
        return mLastTabIndex;
    }


    public void resumeWebView() {
        for (WebView wv : mWebViewsCached.values()) {
            wv.onResume();
        }
    }

    public void enableHtml5LocalStorage(boolean enable) {
        for (WebView wv : mWebViewsCached.values()) {
            wv.getSettings().setDomStorageEnabled(enable);
        }
    }

    public WebView getCachedWebView(int index) {
        return mWebViewsCached.get(index);
    }

    public int getTabCount() {
        return mWebViewsCached.size();
    }

    /**
     * Snapshot copy, so callers can iterate while tabs are added or removed.
     */
    public Collection<WebView> getCachedWebViews() {
        return new ArrayList<WebView>(mWebViewsCached.values());
    }

    /**
     * Ordered by ascending tab index via TreeMap.
     */
    public Collection<WebView> getSortedCachedWebViews() {
        TreeMap<Integer, WebView> sortedTabs = new TreeMap<Integer, WebView>(mWebViewsCached);
        return new ArrayList<WebView>(sortedTabs.values());
    }

    /**
     * Binary search finds the smallest key not below index; if that key is strictly greater it is
     * returned, otherwise mLastTabIndex. Keys [1,3,6]: index 4 returns 6, index 3 or 7 returns
     * mLastTabIndex.
     */
    public int getReplaceableIndex(int index){
        ArrayList<Integer> keyList = new ArrayList<Integer>(mWebViewsCached.keySet());
        Collections.sort(keyList);

        //Binary search to find index to start inserting a tab
        int start = 0;
        int end = keyList.size() - 1;
        int mid;
        while (start != end) {
            mid = (start + end) / 2;
            if (keyList.get(mid) < index) {
                start = mid + 1;
            } else {
                end = mid;
            }
        }

        if (keyList.get(start) > index) {
            return keyList.get(start);
        }

        return mLastTabIndex;
    }

    /**
     * A null view or an id with no entry counts as mobile, matching the default set in addWebView.
     */
    public boolean isMobileSiteLoadedInTab(WebView view){
        if(view == null) {
            return true;
        }

        return mMobileViewCache.get(view.getId(), true);
    }

    /**
     * Flips the tab's agent, records the change and applies it to the view's settings, then logs
     * an analytics event; the caller decides whether to reload.
     */
    void toggleUserAgent(Context context, WebView view) {

        //Toggle and cache agent
        boolean isMobile = !isMobileSiteLoadedInTab(view);
        // isMobile already holds the flipped value, so the agent fetched here is the new one.
        String agent = Util.getUserAgentString(isMobile);

        //Change agent and cache
        MDXProvider.setUserAgent(context, null, agent);
        mMobileViewCache.put(view.getId(), isMobile);
        // Marking runs after the flag update but before the settings change; it reads only the
        // history list.
        markHistoryDirtyForTab(view);

        //Update on webview.
        WebSettings.setUserAgentString(view.getSettings(), agent);

        AnalyticsHelper.sendEvent("WebViewEvents", "ViewModeToggled", (isMobile ? "Toggled to Mobile View" : "Toggled to Desktop View"), context);
    }
    /**
     * Records every URL of the tab's back/forward history except the current one
     * as dirty. Called whenever the user agent of the tab is toggled.
     */

    void markHistoryDirtyForTab(WebView view) {
        // Keyed by view id; with fewer than two entries an existing dirty list for the tab is left
        // untouched.
        WebBackForwardList backForwardList = view.copyBackForwardList();
        int index = view.getId();

        int size = backForwardList.getSize();
        if (size < 2) {
            //as there is no back history
            return;
        }

        List<String> dirtyUrlsList = new ArrayList<String>();
        for (int i = 0; i < size; i++) {
            dirtyUrlsList.add(backForwardList.getItemAtIndex(i).getUrl());
        }

        //Remove current page url from history.
        dirtyUrlsList.remove(backForwardList.getCurrentItem().getUrl());
        // List.remove drops only the first match, so a duplicate of the current URL elsewhere in
        // history stays dirty. Replaces any earlier list for the tab.
        mDirtyUrls.put(index, dirtyUrlsList);
    }

    public boolean isTabDirty(WebView view) {
        boolean dirty = false;
        if (mDirtyUrls == null) {
            return dirty;
        }

        List<String> dirtyUrlList = mDirtyUrls.get(view.getId());
        if ((dirtyUrlList != null) && (!dirtyUrlList.isEmpty())) {
            dirty = true;
        }

        return dirty;
    }

    /**
     * Consumes one occurrence per call: a URL stored twice reports dirty twice, then clean.
     */
    public boolean isUrlDirty(WebView view, String url) {
        if (isTabDirty(view)) {
            List<String> dirtyUrlList = mDirtyUrls.get(view.getId());
            if (dirtyUrlList.contains(url)) {
                dirtyUrlList.remove(url);
                return true;
            }
        }
        return false;
    }

    public void toggleUserAgentForCurrentTab(Context context, WebView currentWebView) {
        if (currentWebView != null) {
            toggleUserAgent(context, currentWebView);
            // Reload applies the new agent only when a page is loaded; a blank tab just keeps the
            // new setting.
            if ((currentWebView.getUrl() != null) && !currentWebView.getUrl().isEmpty()) {
                citrix.android.webkit.WebView.reload(currentWebView);
            }
        } else {
            Log.d(TAG, "Null webview received to toggle user agent!");
        }
    }
}
