/*
 * Checks that a TunnelledWebView holds back loadUrl until its own TunnelInitializer has brought
 * the tunnel up. After that, the page loads through a TunnelledWebViewClient that still forwards
 * events to the app's client. @Before gives SdkHolder a loopback gateway and a cookie; @After
 * stops the proxy and clears state.
 */
package com.pelvaro.mvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvaro.mvpn.diagnostics.SdkHolder;
import com.pelvaro.mvpn.helper.MicroVPNTunnelHelper;
import com.pelvaro.mvpn.proxy2.ProxyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TunnelledWebViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void workspaceConfiguration() {
        Bundle bundle = new Bundle();
        bundle.putString("agAddress", "https://127.0.0.1:8443");
        bundle.putString("aaacCookie", "NSC_AAAC=s3ss10n");
        SdkHolder.initialize(context, null, bundle, null);
    }

    @After
    public void reset() {
        ProxyServer.stopServer();
        MicroVPNTunnelHelper.updateTunnelState(context, null);
        SdkHolder.reset();
    }

    @Test
    public void loadWaitsForTheTunnelThenGoesThroughTheTunnelledClient() {
        final StringBuilder finished = new StringBuilder();
        TunnelledWebView webView = new TunnelledWebView(context);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                finished.append(url);
            }
        });
        webView.loadUrl("http://localhost/home");
        // Right after loadUrl nothing has been loaded: the load waits on tunnel start-up, which
        // only finishes once the looper runs.
        assertNull(shadowOf(webView).getLastLoadedUrl());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://localhost/home", shadowOf(webView).getLastLoadedUrl());
        assertEquals(TunnelInitializer.TunnelState.TUNNELLED, webView.getTunnelInitializer().getTunnelState());

        // The client installed on the view is the tunnelled wrapper, not the one passed to
        // setWebViewClient, and calling it must still reach the app's onPageFinished.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertTrue(client instanceof TunnelledWebViewClient);
        client.onPageFinished(webView, "http://localhost/home");
        assertEquals("http://localhost/home", finished.toString());
    }
}
