/*
 * Handles the user dismissing the SSL warning dialog without pressing a button. It records an
 * analytics event and cancels the pending SSL error handler, so the failing load does not
 * continue.
 */
package com.pelvaro.browser;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

import com.pelvaro.browser.analytics.AnalyticsHelper;

class SslCancelListener implements DialogInterface.OnCancelListener {
    final WebViewClientBase outer;
    final SslErrorHandler handler;

    SslCancelListener(WebViewClientBase webViewClientBase, SslErrorHandler errorHandler) {
        this.outer = webViewClientBase;
        this.handler = errorHandler;
    }

    public void onCancel(DialogInterface dialog) {
        AnalyticsHelper.sendEvent("URLCategory", "SSLError", "Cancel", this.outer.m_webViewActivity);
        this.handler.cancel();
    }
}
