package com.pelvaro.mvpn;

import com.pelvaro.stubs.gateway.GatewayStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The gateway stand-in for the tunnel's tests: started on 127.0.0.1, signed in once (its session
 * cookie is {@link #cookie}), and its certificate in the JVM's trust store, which the tunnel's
 * trust managers read, while it runs.
 */
public class SignedInGateway {

    public final GatewayStandIn standIn = new GatewayStandIn(null);
    public final String cookie;
    /** The gateway's certificate, as the tunnel sees it. */
    public final java.security.cert.Certificate certificate;
    private final SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

    public SignedInGateway() throws Exception {
        standIn.trustAll();
        HttpsURLConnection login = (HttpsURLConnection) new URL(standIn.getUrl() + "/cgi/login").openConnection();
        login.setInstanceFollowRedirects(false);
        login.setDoOutput(true);
        try (OutputStream out = login.getOutputStream()) {
            out.write("login=user&passwd=secret".getBytes(StandardCharsets.UTF_8));
        }
        login.getResponseCode();
        cookie = login.getHeaderField("Set-Cookie").split(";")[0];
        login.disconnect();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        URL url = new URL(standIn.getUrl());
        try (SSLSocket socket = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory()
                .createSocket(url.getHost(), url.getPort())) {
            certificate = socket.getSession().getPeerCertificates()[0];
            trust.setCertificateEntry("gateway", certificate);
        }
        File file = File.createTempFile("gateway", ".p12");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            trust.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    public String getAddress() {
        return standIn.getUrl();
    }

    public void shutdown() throws Exception {
        standIn.stop();
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
    }

    public static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while (in != null && (n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
