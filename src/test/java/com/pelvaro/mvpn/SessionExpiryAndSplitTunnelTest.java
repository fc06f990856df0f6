/*
 * Runs the tunnel against a signed-in SignedInGateway and a MockWebServer target, both on
 * loopback, and records TunnelInitializer's callbacks as text in results. Each test fills a Bundle
 * with workspace settings. tunnel() adds the gateway address, initializes SdkHolder, and waits for
 * the established event; get() then opens a connection through TunnelUtility. One test sends an
 * outdated session cookie and expects a 403, followed by an expiry event that closes the proxy.
 * The other turns on split tunnelling, so a host missing from the intranet list is fetched
 * directly. @After stops the proxy, clears the tunnel state and both holders, then shuts both
 * servers down.
 */
package com.pelvaro.mvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.pelvaro.mvpn.connection.SslContextHolder;
import com.pelvaro.mvpn.diagnostics.SdkHolder;
import com.pelvaro.mvpn.helper.MicroVPNTunnelHelper;
import com.pelvaro.mvpn.proxy2.ProxyServer;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionExpiryAndSplitTunnelTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final MockWebServer target = new MockWebServer();
    /**
     * Callbacks append in arrival order, so comparing the whole string checks both which events
     * came and their order.
     */
    private final StringBuilder results = new StringBuilder();
    private SignedInGateway gateway;
    // held here: the initializer keeps its callback only weakly, as an activity that the app holds
    private final TunnelInitializer.Callback callback = new TunnelInitializer.Callback() {
        @Override public void onTunnelEstablished() { results.append("established;"); }
        @Override public void onFailure() { results.append("failure;"); }
        @Override public void onSessionExpired() { results.append("expired;"); }
    };

    @Before
    public void startServers() throws Exception {
        target.enqueue(new MockResponse().setBody("page"));
        target.start(InetAddress.getByName("127.0.0.1"), 0);
        gateway = new SignedInGateway();
    }

    @After
    public void stop() throws Exception {
        ProxyServer.stopServer();
        MicroVPNTunnelHelper.updateTunnelState(context, null);
        SslContextHolder.reset();
        SdkHolder.reset();
        gateway.shutdown();
        target.shutdown();
    }

    private void tunnel(Bundle bundle) throws InterruptedException {
        bundle.putString("agAddress", gateway.getAddress());
        SdkHolder.initialize(context, null, bundle, null);
        new TunnelInitializer(context, callback).tunnel();
        await("established;");
    }

    /** The tunnel's threads post its events to the main looper: wait for one, on the real clock, at most 5 s. */
    private void await(String event) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // 500 rounds of 10 ms give the 5 s cap; if the event never comes, the loop simply ends and
        // the caller's assertion reports the miss.
        for (int i = 0; i < 500 && results.indexOf(event) < 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private HttpURLConnection get(String path) throws Exception {
        return (HttpURLConnection) TunnelUtility.tunnelUrlConnection(context,
                new URL("http://localhost:" + target.getPort() + path));
    }

    @Test
    public void gatewayRefusingTheCookieEndsTheTunnelWithSessionExpired() throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("aaacCookie", "NSC_AAAC=outdated");
        tunnel(bundle);
        // With the outdated cookie, the tunnelled request comes back with status 403.
        assertEquals(403, get("/doc").getResponseCode());
        await("expired;");    // the proxy's thread may answer the client before it posts the expiry

        assertEquals("established;expired;", results.toString());
        // The expiry is recorded in the shared tunnel state as well as reported through the
        // callback, and the local proxy ends up closed.
        assertTrue(MicroVPNTunnelHelper.getTunnelState(context).isNsgCookieExpired());
        assertTrue(ProxyServer.isServerClosed());
    }

    @Test
    public void hostOutsideTheIntranetListGoesDirect() throws Exception {
        Bundle bundle = new Bundle();
        // a session the gateway refuses: the page can only come straight from the host
        bundle.putString("aaacCookie", "NSC_AAAC=outdated");
        // Mode 1 with an intranet list holding only intranet.local; the target is addressed as
        // localhost, which is not on the list.
        bundle.putInt("splitTunnelMode", 1);
        bundle.putStringArrayList("intranetAppsList", new ArrayList<>(Arrays.asList("intranet.local")));
        tunnel(bundle);
        HttpURLConnection conn = get("/direct");
        assertEquals("page", new String(SignedInGateway.readAll(conn.getInputStream()), StandardCharsets.UTF_8));
        assertEquals("/direct", target.takeRequest(5, TimeUnit.SECONDS).getPath());
        assertEquals("established;", results.toString());
    }
}
