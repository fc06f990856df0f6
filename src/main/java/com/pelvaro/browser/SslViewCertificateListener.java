/*
 * Runs when the user picks the view-certificate button on the SSL warning dialog. It logs an
 * analytics event and opens the certificate detail dialog through WebViewClientBase. The WebView,
 * handler and error are passed on so that dialog chain can later act on the same pending request.
 */
package com.pelvaro.browser;

import android.content.DialogInterface;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.pelvaro.browser.analytics.AnalyticsHelper;

class SslViewCertificateListener implements DialogInterface.OnClickListener {

    final WebView view;
    final SslErrorHandler handler;
    final SslError error;
    final WebViewClientBase outer;

    SslViewCertificateListener(WebViewClientBase webViewClientBase, WebView webView, SslErrorHandler errorHandler, SslError sslError) {
        this.outer = webViewClientBase;
        this.view = webView;
        this.handler = errorHandler;
        this.error = sslError;
    }

    public void onClick(DialogInterface dialog, int which) {
        AnalyticsHelper.sendEvent("URLCategory", "SSLError", "ViewCertificate", this.outer.m_webViewActivity);
        this.outer.showSslCertificateOnError(this.view, this.handler, this.error);
    }
}
