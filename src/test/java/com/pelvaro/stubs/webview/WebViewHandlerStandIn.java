// Stand-in for the device WebView provider's view delegate in one respect: WebView.getHandler()
// gives the UI thread's handler while the view is attached (Robolectric's provider gives null).
// Registered by the tests that need it with @Config(shadows = WebViewHandlerStandIn.class).
package com.pelvaro.stubs.webview;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WebViewHandlerStandIn extends ShadowWebView {
    @RealObject
    private WebView mWebView;

    @Implementation
    protected Handler getHandler() {
        return mWebView.isAttachedToWindow() ? new Handler(Looper.getMainLooper()) : null;
    }
}
