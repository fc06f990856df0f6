package com.pelvaro.browser.pulltorefresh;

/**
 * Told when the page is pulled down past its top.
 */
public interface WebViewOverScrollListener {
    void onWebViewOverScroll();
}
