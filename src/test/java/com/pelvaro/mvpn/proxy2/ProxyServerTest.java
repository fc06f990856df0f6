package com.pelvaro.mvpn.proxy2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.util.Base64;

import org.robolectric.RuntimeEnvironment;

import com.pelvaro.mvpn.SignedInGateway;
import com.pelvaro.mvpn.api.MicroVPNSDK;
import com.pelvaro.mvpn.connection.SslContextHolder;
import com.pelvaro.mvpn.diagnostics.WorkspaceTunnelConfiguration;
import com.pelvaro.mvpn.pinning.CertPinManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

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
        // nothing pinned, as the tunnel's start configures it without an enrolment agent
        CertPinManager.getInstance().configure(null, false);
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

    /**
     * CONNECT: the proxy terminates the client's TLS with the tunnel certificate (which the app accepts
     * by itself, whatever the host) and sends the request through the gateway to the HTTPS target.
     */
    @Test
    public void httpsClientThroughTheProxyReachesTheHttpsTargetThroughTheGateway() throws Exception {
        HeldCertificate targetCertificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        MockWebServer secureTarget = new MockWebServer();
        secureTarget.useHttps(new HandshakeCertificates.Builder().heldCertificate(targetCertificate).build().sslSocketFactory(), false);
        secureTarget.enqueue(new MockResponse().setBody("hello over tls"));
        secureTarget.start(InetAddress.getByName("127.0.0.1"), 0);
        // the gateway trusts the target: its certificate joins the JVM's trust store
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            trust.load(in, "changeit".toCharArray());
        }
        trust.setCertificateEntry("target", targetCertificate.certificate());
        File file = File.createTempFile("gateway-and-target", ".p12");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            trust.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());

        X509Certificate tunnelCertificate = MicroVPNSDK.getTunnelCertificate(RuntimeEnvironment.getApplication());
        HandshakeCertificates acceptTunnel = new HandshakeCertificates.Builder().addTrustedCertificate(tunnelCertificate).build();
        OkHttpClient client = new OkHttpClient.Builder()
                .proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", ProxyServer.getPort())))
                .proxyAuthenticator((route, response) -> response.request().newBuilder()
                        .header("Proxy-Authorization", okhttp3.Credentials.basic(TOKEN, TOKEN)).build())
                .sslSocketFactory(acceptTunnel.sslSocketFactory(), acceptTunnel.trustManager())
                .hostnameVerifier((host, session) -> {
                    try {
                        return tunnelCertificate.equals(session.getPeerCertificates()[0]);
                    } catch (javax.net.ssl.SSLPeerUnverifiedException e) {
                        return false;
                    }
                })
                .build();
        try (Response response = client.newCall(new Request.Builder()
                .url("https://localhost:" + secureTarget.getPort() + "/secure?y=2").build()).execute()) {
            assertEquals(200, response.code());
            assertEquals("hello over tls", response.body().string());
        } finally {
            secureTarget.shutdown();
        }
        assertEquals("/secure?y=2", secureTarget.takeRequest(5, TimeUnit.SECONDS).getPath());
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
