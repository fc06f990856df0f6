package com.pelvaro.cck.jsse.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pelvaro.cck.CCK;
import com.pelvaro.cck.jsse.provider.CitrixJSSEProvider;

import java.io.InputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CitrixSSLContextTest {

    @Before
    public void registerProvider() {
        System.loadLibrary("cck");
        // as ProxyServer.start does on its FIPS path
        Security.insertProviderAt(new CitrixJSSEProvider("v14.2.2.171") {}, 1);
    }

    @After
    public void removeProvider() {
        Security.removeProvider("CitrixJSSE");
        if (CitrixSSLSocketFactory.isInitialized()) {
            CitrixSSLSocketFactory.terminateSSLSDK();
        }
        CCK.setFIPSMode(false);
    }

    private static KeyStore clientKeyStore() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = CitrixSSLContextTest.class.getResourceAsStream("/com/pelvaro/cck/client.p12")) {
            ks.load(in, "changeit".toCharArray());
        }
        return ks;
    }

    private static void init(SSLContext context, SecureRandom random) throws Exception {
        KeyStore ks = clientKeyStore();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), random);
    }

    @Test
    public void contextWithKeyAndTrustManagersOpensSocketsWithSessions() throws Exception {
        CitrixSSLSocketFactory.setupSSLSDK();
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        assertEquals("CitrixJSSE", context.getProvider().getName());
        init(context, null);
        try (LoopbackServer server = new LoopbackServer();
             Socket socket = context.getSocketFactory().createSocket("127.0.0.1", server.getPort())) {
            assertEquals("pong:ping", LoopbackServer.ping(socket));
            SSLSession session = ((SSLSocket) socket).getSession();
            assertEquals("127.0.0.1", session.getPeerHost());
            assertEquals(server.getPort(), session.getPeerPort());
            assertSame(session, ((SSLSocket) socket).getSession());
            assertTrue(session.getId().length > 0);
            assertEquals(0, session.getPeerCertificates().length);
        }
    }

    @Test
    public void wrappedExtendedTrustManagerIsHandedTheSocket() throws Exception {
        Socket[] seen = new Socket[1];
        X509ExtendedTrustManager extended = new X509ExtendedTrustManager() {
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) { seen[0] = socket; }
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) { }
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType) { }
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) { }
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) { }
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        try (Socket socket = new Socket()) {
            new X509TrustManagerExtender(extended).checkServerTrusted(new X509Certificate[0], "RSA", socket);
            assertSame(socket, seen[0]);
        }
    }

    @Test
    public void initBeforeSetupIsRefused() throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        assertThrows(KeyManagementException.class, () -> init(context, null));
    }

    @Test
    public void fipsModeRefusesAForeignSecureRandom() throws Exception {
        CitrixSSLSocketFactory.setupSSLSDK();
        CitrixSSLSocketFactory.setFIPSMode(1);
        SSLContext context = SSLContext.getInstance("TLS");
        init(context, new SecureRandom());
        assertThrows(IllegalStateException.class, context::getSocketFactory);
    }
}
