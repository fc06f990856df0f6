/*
 * Each of the five overridden client callbacks passes its arguments to a same-named ctx_ hook and
 * returns what the hook returns. The hooks' own bodies call the platform's default implementation.
 * A subclass changes behaviour by overriding a hook, and whether the platform default still runs
 * depends only on whether that override calls super.ctx_X.
 */
package draleVel.android.webkit;

import android.net.http.SslError;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

/**
 * A WebViewClient whose URL-loading, SSL-error, HTTP-auth and client-certificate callbacks run
 * through the ctx_ hooks; each hook's own body is the framework's callback, so a subclass that
 * calls super.ctx_X gets what super.X would do.
 */
public class WebViewClient extends android.webkit.WebViewClient {
    /**
     * There are two overloads because the platform can deliver either the URL-string form or the
     * WebResourceRequest form. Each goes to the hook with the same parameter types, so a subclass
     * that must see every navigation has to override both hooks.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return ctx_shouldOverrideUrlLoading(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return ctx_shouldOverrideUrlLoading(view, request);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        ctx_onReceivedSslError(view, handler, error);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        ctx_onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        ctx_onReceivedClientCertRequest(view, request);
    }

    /**
     * The String overload is deprecated in the platform, hence the suppressed warning.
     */
    @SuppressWarnings("deprecation")
    public boolean ctx_shouldOverrideUrlLoading(WebView view, String url) {
        return super.shouldOverrideUrlLoading(view, url);
    }

    public boolean ctx_shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return super.shouldOverrideUrlLoading(view, request);
    }

    public void ctx_onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        super.onReceivedSslError(view, handler, error);
    }

    public void ctx_onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        super.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    public void ctx_onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        super.onReceivedClientCertRequest(view, request);
    }
}
