/*
 * Serves the gateway's sign-in flow from one MockWebServer whose dispatcher is this object,
 * routing each request by its exact path. A successful login POST or an OAuth sign-in issues a
 * random session id in the NSC_AAAC cookie and records it in a shared map. /cgi/setclient, /cfg
 * and SecureBrowse look that cookie up in the map and answer 403 without it. A client must
 * therefore sign in before it asks for its configuration or forwards traffic, and sessions last
 * for the server's lifetime.
 */
package com.pelvaro.stubs.gateway;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * STAND-IN for the gateway (not part of the program): an HTTPS server on 127.0.0.1 that tests
 * start. It answers the sign-in requests the app sends: the probe, /cgi/login (credentials with
 * the bearer token when one is required, or the OAuth sign-in), /cgi/setclient, /cfg and the
 * SecureBrowse forwarding to a loopback target for a session it issued (cookie NSC_AAAC). The client side trusts its certificate through
 * trustAll(), which sets HttpsURLConnection's defaults for the test.
 */
public class GatewayStandIn extends Dispatcher {

    private final MockWebServer server = new MockWebServer();
    private final HeldCertificate certificate;
    /**
     * Issued session ids. Each value is true and only the keys are looked up; dispatch runs on the
     * server's threads while tests read the map, hence the concurrent map.
     */
    private final Map<String, Boolean> sessions = new ConcurrentHashMap<>();
    /**
     * Null turns the bearer check off, leaving only the form fields to check.
     */
    private final String requiredBearer;

    public GatewayStandIn(String requiredBearer) throws IOException {
        this.requiredBearer = requiredBearer;
        certificate = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        // false: the server does not act as a tunnel proxy.
        server.useHttps(serverCertificates.sslSocketFactory(), false);
        server.setDispatcher(this);
        // Binds loopback on port 0, which takes a free port that getUrl then reports.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    /** Base URL, e.g. https://127.0.0.1:port */
    public String getUrl() {
        return "https://127.0.0.1:" + server.getPort();
    }

    public void trustAll() {
        HandshakeCertificates client = new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build();
        // Sets the process-wide default for HttpsURLConnection, so every later connection in the
        // JVM trusts this certificate; stop does not undo it.
        HttpsURLConnection.setDefaultSSLSocketFactory(client.sslSocketFactory());
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    private boolean hasSession(RecordedRequest request) {
        String cookies = request.getHeader("Cookie");
        if (cookies == null) {
            return false;
        }
        // Splits the header at semicolons and any following spaces; for "a=1; NSC_AAAC=abc" the
        // second part is the one that matches.
        for (String cookie : cookies.split(";\\s*")) {
            // substring(9) drops the nine characters of NSC_AAAC=, leaving the id to look up, abc
            // in that example.
            if (cookie.startsWith("NSC_AAAC=") && sessions.containsKey(cookie.substring(9))) {
                return true;
            }
        }
        return false;
    }

    private MockResponse newSession(MockResponse response) {
        String id = UUID.randomUUID().toString();
        sessions.put(id, true);
        // Path=/ makes the client send the cookie on every later path of this server.
        return response.addHeader("Set-Cookie", "NSC_AAAC=" + id + "; Path=/; Secure");
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath();
        // The probe matches only with its query exactly as written.
        if ("/cgi/login?probe".equals(path)) {
            return new MockResponse().setResponseCode(200);
        }
        if ("/cgi/login".equals(path) && "POST".equals(request.getMethod())) {
            // The body is read once here, and the form fields are checked by substring only.
            String body = request.getBody().readUtf8();
            String auth = request.getHeader("Authorization");
            // The header must be exactly Bearer followed by the required token.
            boolean bearerOk = requiredBearer == null || ("Bearer " + requiredBearer).equals(auth);
            if (bearerOk && body.contains("login=") && body.contains("passwd=")) {
                return newSession(new MockResponse().setResponseCode(302).addHeader("Location", "/cgi/setclient?andr"));
            }
            // A failed login gets a redirect to the error page with an error cookie and no
            // session.
            return new MockResponse().setResponseCode(302).addHeader("Location", "/vpns/error.html")
                    .addHeader("Set-Cookie", "NSC_VPNERR=4001; Path=/");
        }
        // Any non-POST request to /cgi/login is treated as an OAuth sign-in and gets a fresh
        // session and a random token header.
        if ("/cgi/login".equals(path)) {
            // OAuth sign-in: the session and its token
            return newSession(new MockResponse().setResponseCode(200).addHeader("NSG_OAuthToken", UUID.randomUUID().toString()));
        }
        if ("/cgi/setclient?andr".equals(path)) {
            // 302 with a known session, 403 without one.
            return new MockResponse().setResponseCode(hasSession(request) ? 302 : 403);
        }
        if (path.startsWith("/SecureBrowse/")) {
            return secureBrowse(request, path.substring("/SecureBrowse/".length()));
        }
        if ("/cfg".equals(path)) {
            if (!hasSession(request)) {
                return new MockResponse().setResponseCode(403);
            }
            // The configuration answer; its values are passed to the client as given.
            return new MockResponse().setResponseCode(200).setBody("{\"gateway\":\"127.0.0.1\",\"gatewayIP\":\"127.0.0.1\","
                    + "\"splitTunnel\":131072,\"routeList\":[\"10.0.0.0/8\"],\"suffixList\":[\"corp.example\"]}");
        }
        // Any path not matched above gets 404.
        return new MockResponse().setResponseCode(404);
    }

    /**
     * SecureBrowse: /SecureBrowse/<http|https>/<host[:port]><path> is the request forwarded to that
     * target for a session it issued. Only loopback targets are reached.
     */
    private MockResponse secureBrowse(RecordedRequest request, String rest) {
        if (!hasSession(request)) {
            return new MockResponse().setResponseCode(403);
        }
        int slash = rest.indexOf('/');
        int pathStart = slash < 0 ? -1 : rest.indexOf('/', slash + 1);
        // Without any slash there is no scheme to split off, so the request is refused with 400.
        if (slash < 0) {
            return new MockResponse().setResponseCode(400);
        }
        String scheme = rest.substring(0, slash);
        String hostPort = pathStart < 0 ? rest.substring(slash + 1) : rest.substring(slash + 1, pathStart);
        String targetPath = pathStart < 0 ? "/" : rest.substring(pathStart);
        // The port is split off so that only the host name is compared.
        String host = hostPort.split(":")[0];
        if (!host.equals("127.0.0.1") && !host.equals("localhost")) {
            return new MockResponse().setResponseCode(502);
        }
        okhttp3.Request.Builder forward = new okhttp3.Request.Builder().url(scheme + "://" + hostPort + targetPath);
        for (String name : request.getHeaders().names()) {
            // Host and Content-Length are left to OkHttp for the new request, and Cookie is
            // dropped so the gateway session does not reach the target.
            if (!name.equalsIgnoreCase("Host") && !name.equalsIgnoreCase("Cookie") && !name.equalsIgnoreCase("Content-Length")) {
                forward.header(name, request.getHeader(name));
            }
        }
        byte[] body = request.getBody().readByteArray();
        String method = request.getMethod();
        // A body is attached only for methods that permit one; GET and HEAD get null.
        forward.method(method, okhttp3.internal.http.HttpMethod.permitsRequestBody(method)
                ? okhttp3.RequestBody.create(null, body) : null);
        // Each forward uses a new OkHttpClient, and try-with-resources closes the response.
        try (okhttp3.Response answer = new okhttp3.OkHttpClient().newCall(forward.build()).execute()) {
            MockResponse response = new MockResponse().setResponseCode(answer.code());
            for (String name : answer.headers().names()) {
                // Length and transfer-encoding headers are skipped because MockResponse frames the
                // buffered body itself.
                if (!name.equalsIgnoreCase("Content-Length") && !name.equalsIgnoreCase("Transfer-Encoding")) {
                    response.addHeader(name, answer.header(name));
                }
            }
            // A missing body becomes an empty one.
            return response.setBody(new okio.Buffer().write(answer.body() == null ? new byte[0] : answer.body().bytes()));
        } catch (IOException e) {
            // A target that cannot be reached gives 504.
            return new MockResponse().setResponseCode(504);
        }
    }

    public Map<String, Boolean> getSessions() {
        // A read-only view of the live map, so it also shows sessions issued later.
        return Collections.unmodifiableMap(sessions);
    }
}
