/*
 * Runs when the user presses Continue on the SSL warning dialog built by WebViewClientBase. It
 * logs an analytics event, records the certificate in the shared certificate manager and then lets
 * the handler proceed.
 */
package com.pelvaro.browser;

import android.content.DialogInterface;
import android.net.http.SslCertificate;
import android.webkit.SslErrorHandler;

import com.pelvaro.browser.analytics.AnalyticsHelper;

class SslContinueListener implements DialogInterface.OnClickListener {
    final SslCertificate sslCert;
    final SslErrorHandler handler;
    final WebViewClientBase outer;

    SslContinueListener(WebViewClientBase webViewClientBase, SslCertificate cert, SslErrorHandler errorHandler) {
        this.outer = webViewClientBase;
        this.sslCert = cert;
        this.handler = errorHandler;
    }

    public void onClick(DialogInterface dialog, int which) {
        AnalyticsHelper.sendEvent("URLCategory", "SSLError", "Continue", this.outer.m_webViewActivity);
        // ctx_onReceivedSslError checks this same manager through isCertificateAccepted before it
        // shows the warning.
        this.outer.certMgr.addAcceptedCertificate(sslCert);
        this.handler.proceed();
    }
}
