package com.pelvaro.cck.jsse.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pelvaro.cck.CCK;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.SocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CitrixSSLSocketFactoryTest {

    @Before
    public void loadLibrary() {
        // as ProxyServer.loadSslLibrary does before setupSSLSDK
        System.loadLibrary("cck");
    }

    @After
    public void terminate() {
        if (CitrixSSLSocketFactory.isInitialized()) {
            CitrixSSLSocketFactory.terminateSSLSDK();
        }
        CCK.setFIPSMode(false);
    }

    @Test
    public void setupThenCreateSocketExchangesBytesWithLoopbackServer() throws Exception {
        CitrixSSLSocketFactory.setupSSLSDK();
        SocketFactory factory = CitrixSSLSocketFactory.getDefault();
        try (LoopbackServer server = new LoopbackServer();
             Socket socket = factory.createSocket("127.0.0.1", server.getPort())) {
            assertTrue(socket instanceof CitrixSSLSocket);
            assertEquals("pong:ping", LoopbackServer.ping(socket));
            assertTrue(socket.isConnected());
        }
    }

    @Test
    public void socketOverTheImplReportsItsAddressAndPorts() throws Exception {
        CitrixSSLSocketFactory.setupSSLSDK();
        CitrixSSLSocketImpl impl = (CitrixSSLSocketImpl) new CitrixSSLSocketImplFactory().createSocketImpl();
        try (LoopbackServer server = new LoopbackServer(); Socket socket = new Socket(impl) {}) {
            InetSocketAddress endpoint = new InetSocketAddress("127.0.0.1", server.getPort());
            socket.connect(endpoint);
            assertEquals(endpoint.getAddress(), socket.getInetAddress());
            assertEquals(server.getPort(), socket.getPort());
            assertEquals(impl.getSocket().getLocalPort(), socket.getLocalPort());
            assertEquals("pong:ping", LoopbackServer.ping(socket));
        }
    }

    @Test
    public void fipsModeSetAndGet() {
        CitrixSSLSocketFactory.setupSSLSDK();
        assertTrue(CitrixSSLSocketFactory.setFIPSMode(1));
        assertEquals(1, CitrixSSLSocketFactory.getFIPSMode());
        assertTrue(CCK.isFIPSMode());
        assertTrue(CitrixSSLSocketFactory.setFIPSMode(0));
        assertEquals(0, CitrixSSLSocketFactory.getFIPSMode());
    }

    @Test
    public void setupTwiceAndUseBeforeSetupOrAfterTerminateAreRefused() throws Exception {
        assertThrows(RuntimeException.class, CitrixSSLSocketFactory::getSocketFactory);
        CitrixSSLSocketFactory.setupSSLSDK();
        assertThrows(RuntimeException.class, () -> CitrixSSLSocketFactory.setupSSLSDK());
        CitrixSSLSocketFactory factory = CitrixSSLSocketFactory.getSocketFactory();
        CitrixSSLSocketFactory.terminateSSLSDK();
        assertFalse(CitrixSSLSocketFactory.isInitialized());
        assertThrows(CitrixSSLException.class, factory::createSocket);
    }

    @Test
    public void systemCAStoreListsEncodedCertificates() throws Exception {
        KeyStore store = CitrixSSLSocketFactory.getSystemCAStore();
        assertNotNull(store);
        byte[][] cas = CitrixSSLSocketFactory.getSystemCAs();
        assertEquals(store.size(), cas.length);
        assertTrue(cas.length > 0);
        assertNotNull(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cas[0])));
        assertEquals(cas.length, CitrixSSLContext.getSystemCAs().length);
    }
}
