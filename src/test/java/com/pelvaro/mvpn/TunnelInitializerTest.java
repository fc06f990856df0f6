/*
 * Checks TunnelInitializer against workspace configuration alone. @Before gives SdkHolder a
 * loopback gateway address and a session cookie. tunnel() builds an initializer, starts it, and
 * idles the main looper so its callbacks land in results. One test expects a running local proxy,
 * the TUNNELLED state, a published proxy port, and a second start that reports established again.
 * The other removes the active network and expects a failure callback, the FAILED state, and no
 * running proxy. @After stops the proxy and clears the tunnel state and SdkHolder, so each test
 * starts from nothing.
 */
package com.pelvaro.mvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.pelvaro.mvpn.api.MicroVPNSDK;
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
public class TunnelInitializerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final StringBuilder results = new StringBuilder();
    private final TunnelInitializer.Callback callback = new TunnelInitializer.Callback() {
        @Override public void onTunnelEstablished() { results.append("established;"); }
        @Override public void onFailure() { results.append("failure;"); }
        @Override public void onSessionExpired() { results.append("expired;"); }
    };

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

    private TunnelInitializer tunnel() {
        TunnelInitializer initializer = new TunnelInitializer(context, callback);
        initializer.tunnel();
        // Runs whatever the initializer posted to the main looper before returning, so its
        // callbacks have reached results when the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return initializer;
    }

    @Test
    public void tunnelStartsTheLocalProxyAndCallsBackEstablished() {
        TunnelInitializer initializer = tunnel();
        assertEquals("established;", results.toString());
        assertEquals(TunnelInitializer.TunnelState.TUNNELLED, initializer.getTunnelState());
        assertTrue(MicroVPNSDK.isNetworkTunnelRunning(context));
        assertTrue(MicroVPNSDK.getProxyInfo(context).getPort() > 0);

        // a second start finds the tunnel up
        tunnel();
        assertEquals("established;established;", results.toString());
    }

    @Test
    public void withoutNetworkTheTunnelFails() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means the connectivity check sees no network before any connection
        // is tried.
        shadowOf(cm).setActiveNetworkInfo(null);
        TunnelInitializer initializer = tunnel();
        assertEquals("failure;", results.toString());
        assertEquals(TunnelInitializer.TunnelState.FAILED, initializer.getTunnelState());
        // canProceed stays true even after the tunnel failed.
        assertTrue(initializer.canProceed());
        assertFalse(MicroVPNSDK.isNetworkTunnelRunning(context));
    }
}
