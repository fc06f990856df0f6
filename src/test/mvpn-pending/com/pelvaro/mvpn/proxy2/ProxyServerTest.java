package com.pelvaro.mvpn.proxy2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.util.Base64;

import org.robolectric.RuntimeEnvironment;

import com.pelvaro.mvpn.SignedInGateway;
import com.pelvaro.mvpn.connection.SslContextHolder;
import com.pelvaro.mvpn.diagnostics.WorkspaceTunnelConfiguration;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProxyServerTest {

    private static final String TOKEN = "client-token";
    private final MockWebServer target = new MockWebServer();
    private SignedInGateway gateway;

    @Before
    public void startServers() throws Exception {
        target.enqueue(new MockResponse().setBody("hello from target"));
        target.start(InetAddress.getByName("127.0.0.1"), 0);
        gateway = new SignedInGateway();
        Bundle bundle = new Bundle();
        bundle.putString("agAddress", gateway.getAddress());
        bundle.putString("aaacCookie", gateway.cookie);
        ProxyServer.getInstance().start(RuntimeEnvironment.getApplication(),
                new WorkspaceTunnelConfiguration(bundle), TOKEN);
    }

    @After
    public void stopServers() throws Exception {
        ProxyServer.stopServer();
        SslContextHolder.reset();
        gateway.shutdown();
        target.shutdown();
    }

    private HttpURLConnection throughProxy(String path) throws Exception {
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", ProxyServer.getPort()));
        // "localhost": the gateway's own host (127.0.0.1) never goes through the tunnel
        return (HttpURLConnection) new URL("http://localhost:" + target.getPort() + path).openConnection(proxy);
    }

    @Test
    public void requestThroughTheProxyReachesTheTargetThroughTheGateway() throws Exception {
        HttpURLConnection conn = throughProxy("/page?x=1");
        conn.setRequestProperty("Proxy-Authorization", "Basic "
                + Base64.encodeToString((TOKEN + ":" + TOKEN).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        assertEquals(200, conn.getResponseCode());
        assertEquals("hello from target", new String(SignedInGateway.readAll(conn.getInputStream()), StandardCharsets.UTF_8));

        // the gateway stand-in forwards only for the session it issued, and the proxy token stays behind
        RecordedRequest atTarget = target.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/page?x=1", atTarget.getPath());
        assertNull(atTarget.getHeader("Proxy-Authorization"));
    }

    @Test
    public void clientWithoutTheTokenIsChallenged() throws Exception {
        HttpURLConnection conn = throughProxy("/page");
        assertEquals(407, conn.getResponseCode());
        assertTrue(conn.getHeaderField("Proxy-Authenticate").contains("mitmProxy"));
        assertEquals(0, target.getRequestCount());
    }

    @Test
    public void stopClosesTheServer() {
        assertTrue(ProxyServer.getPort() > 0);
        assertTrue(ProxyServer.stopServer());
        assertEquals(-1, ProxyServer.getPort());
    }
}
