/*
 * Adapts an android.webkit.WebViewClient to the draleVel WebViewClient type. Each override shown
 * here passes its arguments to the wrapped client's method of the same purpose and returns its
 * result unchanged. The ctx_-prefixed overrides forward to the wrapped client's unprefixed
 * methods: shouldOverrideUrlLoading, onReceivedSslError, onReceivedClientCertRequest and
 * onReceivedHttpAuthRequest. TunnelledWebView creates one around the app's client in
 * setWebViewClient and passes it to the tunnelling setup.
 */
package com.pelvaro.mvpn;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import draleVel.android.webkit.WebViewClient;

public class TunnelledWebViewClient  extends WebViewClient {

    /**
     * Must be non-null, since every override calls it without a check.
     */
    private android.webkit.WebViewClient mWrapper;

    public TunnelledWebViewClient(android.webkit.WebViewClient wrapper) {
        this.mWrapper = wrapper;
    }

    @Override
    public boolean ctx_shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
        // Forwarded to the wrapped client's plain shouldOverrideUrlLoading, and its boolean is
        // returned as is. Whether the WebView loads the url is therefore left to the app's client.
        return mWrapper.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public boolean ctx_shouldOverrideUrlLoading(android.webkit.WebView view, WebResourceRequest request) {
        // Same as the String form, but passes the full request object so the app's client sees the
        // request details too.
        return mWrapper.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
        mWrapper.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(android.webkit.WebView view, String url) {
        mWrapper.onPageFinished(view, url);
    }

    @Override
    public void onLoadResource(android.webkit.WebView view, String url) {
        mWrapper.onLoadResource(view, url);
    }

    @Override
    public void onPageCommitVisible(android.webkit.WebView view, String url) {
        mWrapper.onPageCommitVisible(view, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, String url) {
        // The wrapped client's response, including null, is returned unchanged, so any content the
        // app supplies for a url comes only from that client.
        return mWrapper.shouldInterceptRequest(view, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, WebResourceRequest request) {
        // Request-object form of the same interception, likewise returning the app's answer
        // untouched.
        return mWrapper.shouldInterceptRequest(view, request);
    }

    @Override
    public void onTooManyRedirects(android.webkit.WebView view, Message cancelMsg, Message continueMsg) {
        mWrapper.onTooManyRedirects(view, cancelMsg, continueMsg);
    }

    @Override
    public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
        mWrapper.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedError(android.webkit.WebView view, WebResourceRequest request, WebResourceError error) {
        mWrapper.onReceivedError(view, request, error);
    }

    @Override
    public void onReceivedHttpError(android.webkit.WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        mWrapper.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public void onFormResubmission(android.webkit.WebView view, Message dontResend, Message resend) {
        mWrapper.onFormResubmission(view, dontResend, resend);
    }

    @Override
    public void doUpdateVisitedHistory(android.webkit.WebView view, String url, boolean isReload) {
        mWrapper.doUpdateVisitedHistory(view, url, isReload);
    }

    @Override
    public void ctx_onReceivedSslError(android.webkit.WebView view, android.webkit.SslErrorHandler handler, SslError error) {
        // The handler is passed through, so whether the load proceeds or is cancelled depends on
        // what the app's client does with it.
        mWrapper.onReceivedSslError(view, handler, error);
    }

    @Override
    public void ctx_onReceivedClientCertRequest(android.webkit.WebView view, android.webkit.ClientCertRequest request) {
        // The certificate request object goes to the app's client, which must answer it itself.
        mWrapper.onReceivedClientCertRequest(view, request);
    }

    @Override
    public void ctx_onReceivedHttpAuthRequest(android.webkit.WebView view, android.webkit.HttpAuthHandler handler, String host, String realm) {
        // The auth handler, host and realm are passed unchanged, so the app's client supplies or
        // refuses credentials.
        mWrapper.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    @Override
    public boolean shouldOverrideKeyEvent(android.webkit.WebView view, KeyEvent event) {
        return mWrapper.shouldOverrideKeyEvent(view, event);
    }

    @Override
    public void onUnhandledKeyEvent(android.webkit.WebView view, KeyEvent event) {
        mWrapper.onUnhandledKeyEvent(view, event);
    }

    @Override
    public void onScaleChanged(android.webkit.WebView view, float oldScale, float newScale) {
        mWrapper.onScaleChanged(view, oldScale, newScale);
    }

    @Override
    public void onReceivedLoginRequest(android.webkit.WebView view, String realm, String account, String args) {
        mWrapper.onReceivedLoginRequest(view, realm, account, args);
    }

    @Override
    public boolean onRenderProcessGone(android.webkit.WebView view, RenderProcessGoneDetail detail) {
        // The app's client decides whether the lost render process counts as handled, and its
        // boolean is returned unchanged.
        return mWrapper.onRenderProcessGone(view, detail);
    }

    @Override
    public void onSafeBrowsingHit(android.webkit.WebView view, WebResourceRequest request, int threatType, SafeBrowsingResponse callback) {
        // The SafeBrowsingResponse callback is handed over, so the app's client picks how the
        // flagged request is treated.
        mWrapper.onSafeBrowsingHit(view, request, threatType, callback);
    }
}
