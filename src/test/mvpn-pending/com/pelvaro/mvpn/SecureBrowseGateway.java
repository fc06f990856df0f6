package com.pelvaro.mvpn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Test gateway on 127.0.0.1 (HTTPS, certificate for 127.0.0.1): a request to
 * /SecureBrowse/http/host:port/path with the session cookie is fetched from http://host:port/path
 * and its answer passed back; without the cookie it answers 401. The JVM's trust store is pointed
 * at its certificate while it runs.
 */
public class SecureBrowseGateway {
    public static final String COOKIE = "NSC_AAAC=s3ss10n";

    public final MockWebServer server = new MockWebServer();

    public SecureBrowseGateway() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        File trust = File.createTempFile("gateway", ".p12");
        trust.deleteOnExit();
        try (InputStream in = SecureBrowseGateway.class.getResourceAsStream("/com/pelvaro/mvpn/gateway.p12");
             FileOutputStream out = new FileOutputStream(trust)) {
            byte[] data = readAll(in);
            out.write(data);
            ks.load(new java.io.ByteArrayInputStream(data), "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trust.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server.useHttps(tls.getSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (!path.startsWith("/SecureBrowse/http/")) {
                    return new MockResponse().setResponseCode(404);
                }
                if (!COOKIE.equals(request.getHeader("cookie"))) {
                    return new MockResponse().setResponseCode(401);
                }
                try {
                    URL target = new URL("http://" + path.substring("/SecureBrowse/http/".length()));
                    HttpURLConnection conn = (HttpURLConnection) target.openConnection();
                    byte[] body = readAll(conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream());
                    return new MockResponse().setResponseCode(conn.getResponseCode()).setBody(new Buffer().write(body));
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(502);
                }
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    public String getAddress() {
        return "https://127.0.0.1:" + server.getPort();
    }

    public void shutdown() throws Exception {
        server.shutdown();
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
