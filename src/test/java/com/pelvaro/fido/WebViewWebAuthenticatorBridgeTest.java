package com.pelvaro.fido;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.pelvaro.stubs.keystore.AndroidKeyStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewWebAuthenticatorBridgeTest {

    /** The bridge script goes into https pages only, once per page. */
    @Test
    public void bridgeScript_injectedOnHttpsPagesOnly() throws Exception {
        AndroidKeyStoreStandIn.install();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        WebViewWebAuthenticatorBridge bridge = WebViewWebAuthenticatorBridge.createInstanceForWebView(activity, webView);

        bridge.delegateOnPageStarted(webView, "http://intranet.example/login", null);
        bridge.delegateShouldInterceptRequest(webView, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());

        bridge.delegateOnPageStarted(webView, "https://login.example.com/", null);
        bridge.delegateShouldInterceptRequest(webView, null);
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script.startsWith("javascript:("));
        assertTrue(script.contains("webauthnbridgejava"));
    }
}
