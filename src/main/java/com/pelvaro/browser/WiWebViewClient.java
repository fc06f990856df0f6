/*
 * Drives the browser's page-load callbacks. When a page starts or finishes, the URL is checked
 * against the URL restriction policy, and the rewritten URL is used from then on. An allowed URL
 * updates the URL bar, progress bar, refresh and navigation buttons, tablet tab title and security
 * state. A blocked URL stops loading and shows the blocked page. An optional web-authentication
 * bridge sees each request and each page start before the base class handles it.
 */
package com.pelvaro.browser;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Pair;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import citrix.android.app.Activity;

import com.pelvaro.Log;
import com.pelvaro.browser.policies.UrlRestriction;
import com.pelvaro.browser.tabs.TabBarTablet;
import com.pelvaro.fido.WebViewWebAuthenticatorBridge;
import com.pelvaro.util.Util;

public class WiWebViewClient extends WebViewClientBase {

    static final String TAG = "WebViewActivity";
    /**
     * May be null; each use is guarded.
     */
    private final WebViewWebAuthenticatorBridge mWebViewWebauthnBridge;
    private WebViewActivity mActivity;


    public WiWebViewClient(WebViewActivity activity, WebViewWebAuthenticatorBridge webViewWebauthnBridge) {
        super(activity);
        mActivity = activity;
        mWebViewWebauthnBridge = webViewWebauthnBridge;
    }

    /**
     * The bridge sees every request, but its result is ignored; the response always comes from the
     * base class.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView view, WebResourceRequest request) {
        if (mWebViewWebauthnBridge != null) {
            mWebViewWebauthnBridge.delegateShouldInterceptRequest(view, request);
        }
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public void onPageStarted(final WebView view, String url, Bitmap favicon) {
        // first is the possibly rewritten URL and second says whether it is allowed. The rewritten
        // URL is what the bridge, the base class and the UI receive.
        Pair<String, Boolean> restrictionResult = UrlRestriction.rewriteUrlAndCheckAllowed(url, true, mActivity);
        url = restrictionResult.first;
        if (mWebViewWebauthnBridge != null) {
            mWebViewWebauthnBridge.delegateOnPageStarted(view, url, favicon);
        }
        super.onPageStarted(view, url, favicon);

        // UI updates and blocking apply only to BaseWebView instances; other views just get the
        // menu and background update at the end.
        if (view instanceof BaseWebView) {

            if (restrictionResult.second) {
                ((BaseWebView) view).notifyPageStarted();

                // A view with no parent is not on screen, so the URL bar, refresh button and
                // progress bar are left alone.
                if (view.getParent() != null) {
                    WebViewActivity.setUrlText(url, (BaseWebView) view);
                    mActivity.updateRefreshButton(view);
                    mActivity.progressHorizontal.setVisibility(View.VISIBLE);
                }
                // Tablets show a loading title on the tab; phones refresh the options menu
                // instead.
                if (mActivity.m_bTablet) {
                    TabBarTablet.updateTitle(view.getId(), Activity.getString(mActivity, R.string.strLoading), view.getVisibility() == View.VISIBLE);
                } else {
                    mActivity.invalidateOptionsMenu();
                }

                mActivity.updateNavigationButtonsTab(view);
                updateSecurityState(view, url);
            } else {
                // Stop the the load.
                view.stopLoading();
                ((BaseWebView) view).loadBlockedPage();
            }
        }

        // Runs for allowed, blocked and non-BaseWebView loads alike.
        mActivity.invalidateOptionsMenu();
        view.setBackgroundColor(Color.WHITE);
    }

    /**
     * http always marks the page not secure. https only upgrades a not-secure state to secure and
     * keeps any other state already set. For example, http then https on one view ends secure.
     * Other schemes change nothing.
     */
    private void updateSecurityState(WebView view, String url) {
        if (URLUtil.isHttpUrl(url)) {
            ((BaseWebView) view).setSecurityState(WebViewActivity.SecurityState.SECURITY_STATE_NOT_SECURE);
        } else if (URLUtil.isHttpsUrl(url)) {
            BaseWebView baseWebView = (BaseWebView) view;
            if (baseWebView.getSecurityState() == WebViewActivity.SecurityState.SECURITY_STATE_NOT_SECURE) {
                baseWebView.setSecurityState(WebViewActivity.SecurityState.SECURITY_STATE_SECURE);
            }
        }
    }

    // Method which is called when the webview finished loading the url
    @Override
    public void onPageFinished(final WebView view, String url) {

        // Runs before the early return, so the pull-to-refresh indicator is cleared even for
        // destroyed views.
        mActivity.hidePullToRefreshProgress();

        super.onPageFinished(view, url);

        // NO_ID marks a destroyed web view. Such views and ctx-scheme URLs skip all UI updates and
        // the cache-mode reset.
        if (view.getId() == View.NO_ID || Util.isCtxScheme(url)) {
            Log.d(TAG, "onPageFinished being called on a destroyed Webview or on a ctx scheme");
            return;
        }

        Pair<String, Boolean> restrictionResult = UrlRestriction.rewriteUrlAndCheckAllowed(url, false, mActivity);
        url = restrictionResult.first;

        if (restrictionResult.second) {

            // Cookies are synced only for allowed pages.
            mActivity.syncCookieManager();

            updateSecurityState(view, url);

            ((BaseWebView) view).notifyPageFinished();
            mActivity.updateNavigationButtonsTab(view);
            if (mActivity.m_bTablet) {
                String title = view.getTitle();
                // An empty title falls back to a title derived from the URL, or to the URL itself
                // when none can be derived.
                if (title == null || title.isEmpty()) {
                    String genericTitle = Util.getTitleFromUrl(url);
                    title = genericTitle != null ? genericTitle : url;
                    TabBarTablet.updateTitle(view.getId(), title, view.getVisibility() == View.VISIBLE);
                } else {
                    TabBarTablet.updateTitle(view.getId(), title, view.getVisibility() == View.VISIBLE);
                }
            }
            // Set the progress bar to be hidden as the page is loaded and also check for the view
            if (view.getParent() != null) {
                mActivity.updateRefreshButton(view);

                mActivity.progressHorizontal.setVisibility(View.GONE);

                // Don't modify the url bar while it has focus.
                if (!WebViewActivity.sUrlText.hasFocus()) {
                    mActivity.updateFaviconAndLock(view);
                    WebViewActivity.setUrlText(url, ((BaseWebView) view));
                    mActivity.updateTextActionIcon(url, true);
                }
                mActivity.invalidateOptionsMenu();
            }
        } else {
            //Stop the the load.
            view.stopLoading();
            // Blocked pages still fall through to the cache-mode reset, which acts on the
            // activity's m_webView rather than the view passed in.
            if (view instanceof BaseWebView)
                ((BaseWebView) view).loadBlockedPage();
        }

        // Switch from no-cache back to default
        if (mActivity.m_webView.getSettings().getCacheMode() == WebSettings.LOAD_NO_CACHE)
            mActivity.m_webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
    }
}
