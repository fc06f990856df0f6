package com.pelvaro.mvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.pelvaro.mvpn.connection.SslContextHolder;
import com.pelvaro.mvpn.diagnostics.SdkHolder;
import com.pelvaro.mvpn.helper.MicroVPNTunnelHelper;
import com.pelvaro.mvpn.proxy2.ProxyServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TunnelledConnectionsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final MockWebServer target = new MockWebServer();
    private SignedInGateway gateway;

    @Before
    public void startTunnel() throws Exception {
        target.enqueue(new MockResponse().setBody("page"));
        target.start(InetAddress.getByName("127.0.0.1"), 0);
        gateway = new SignedInGateway();
        Bundle bundle = new Bundle();
        bundle.putString("agAddress", gateway.getAddress());
        bundle.putString("aaacCookie", gateway.cookie);
        SdkHolder.initialize(context, null, bundle, null);
        new TunnelInitializer(context, null).tunnel();
        shadowOf(Looper.getMainLooper()).idle();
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

    /** "localhost": the gateway's own host (127.0.0.1) never goes through the tunnel. */
    private URL targetUrl() throws Exception {
        return new URL("http://localhost:" + target.getPort() + "/doc");
    }

    @Test
    public void tunnelledUrlConnectionGoesThroughTheProxyAndGateway() throws Exception {
        URLConnection conn = new TunnelledUrlConnection(context, targetUrl()).openConnection();
        assertNotNull(conn);
        assertEquals("page", new String(SignedInGateway.readAll(conn.getInputStream()), StandardCharsets.UTF_8));
        assertEquals("/doc", target.takeRequest(5, TimeUnit.SECONDS).getPath());
    }

    @Test
    public void tunnelledOkHttpClientCarriesTheTokenOnlyUpToTheProxy() throws Exception {
        OkHttpClient client = new TunnelledOkHttpClient(context, new OkHttpClient()).openConnection();
        Request request = new Request.Builder().url(targetUrl()).header("User-Agent", "app/1.0").build();
        try (Response response = client.newCall(request).execute()) {
            assertEquals("page", response.body().string());
        }
        RecordedRequest atTarget = target.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("app/1.0", atTarget.getHeader("User-Agent").trim());
    }

    /** A caller's own initializer reports to its own callback; the connection still waits for the tunnel it starts. */
    @Test
    public void aConnectionWithTheCallersOwnInitializerOpensOnceTheTunnelRuns() throws Exception {
        ProxyServer.stopServer();
        MicroVPNTunnelHelper.updateTunnelState(context, null);
        TunnelInitializer.Callback callersOwn = new TunnelInitializer.Callback() {
            @Override public void onTunnelEstablished() { }
            @Override public void onFailure() { }
            @Override public void onSessionExpired() { }
        };
        TunnelledUrlConnection connection = new TunnelledUrlConnection(context, targetUrl(), new TunnelInitializer(context, callersOwn));
        CompletableFuture<URLConnection> opened = CompletableFuture.supplyAsync(connection::openConnection);
        for (int i = 0; i < 400 && !opened.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertNotNull(opened.getNow(null));
        assertTrue(MicroVPNTunnelHelper.isTunnelRunning(context));
    }

    @Test
    public void urlConnectionNeedsARunningTunnel() throws Exception {
        ProxyServer.stopServer();
        assertFalse(MicroVPNTunnelHelper.isTunnelRunning(context));
        IOException e = assertThrows(IOException.class, () -> TunnelUtility.tunnelUrlConnection(context, targetUrl()));
        assertTrue(e.getMessage().contains("NetworkTunnelNotStarted"));
    }
}
