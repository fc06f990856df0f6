package com.pelvaro.stubs.gateway;

import com.pelvaro.stubs.store.StoreServer;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * STAND-IN for the gateway (not part of the program): an HTTPS server on 127.0.0.1 (a StoreServer of
 * its own, with the stand-ins' loopback certificate) that tests and the start run. It answers the
 * sign-in requests the app sends: the probe, /cgi/login (credentials with the bearer token when one
 * is required, or the OAuth sign-in), /cgi/setclient, /cfg and the SecureBrowse forwarding to a
 * loopback target for a session it issued (cookie NSC_AAAC); intranetHost() names the loopback target
 * that stands for an intranet address. useTokenService() makes it a resource of
 * a store's token service, as the gateway of a store-signed-in app is: a request without a session is
 * challenged for the store's realm, and a bearer token that service issued is taken. trustAll() makes
 * this machine trust it (the JVM's trust store and HttpsURLConnection's default).
 */
public class GatewayStandIn {

    private final StoreServer server = new StoreServer();
    private final Map<String, Boolean> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> intranet = new ConcurrentHashMap<>();
    private final String requiredBearer;
    private volatile String challenge;
    private volatile Predicate<String> issuedToken = token -> false;

    public GatewayStandIn(String requiredBearer) throws IOException {
        this.requiredBearer = requiredBearer;
        server.fallback(this::dispatch);
        server.start();
    }

    /** Base URL, e.g. https://127.0.0.1:port */
    public String getUrl() {
        return server.url("");
    }

    /** The challenge for a request without a session, and the token service's check of a bearer token. */
    public void useTokenService(String challenge, Predicate<String> issuedToken) {
        this.challenge = challenge;
        this.issuedToken = issuedToken;
    }

    /** Requests for the intranet address (host[:port]) go to the loopback target (127.0.0.1:port). */
    public void intranetHost(String address, String loopbackTarget) {
        intranet.put(address, loopbackTarget);
    }

    public void trustAll() {
        try {
            StoreServer.trustOnThisMachine();
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init((KeyStore) null);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trust.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() throws IOException {
        server.stop();
    }

    private boolean hasSession(StoreServer.Request request) {
        String cookies = request.header("Cookie");
        if (cookies == null) {
            return false;
        }
        for (String cookie : cookies.split(";\\s*")) {
            if (cookie.startsWith("NSC_AAAC=") && sessions.containsKey(cookie.substring(9))) {
                return true;
            }
        }
        return false;
    }

    private StoreServer.Response newSession(StoreServer.Response response) {
        String id = UUID.randomUUID().toString();
        sessions.put(id, true);
        return response.header("Set-Cookie", "NSC_AAAC=" + id + "; Path=/; Secure");
    }

    private static StoreServer.Response status(int code) {
        return new StoreServer.Response(code, null, "");
    }

    private StoreServer.Response dispatch(StoreServer.Request request) throws IOException {
        String path = request.path + (request.query != null ? "?" + request.query : "");
        if ("/cgi/login?probe".equals(path)) {
            return status(200);
        }
        if ("/cgi/login".equals(path) && "POST".equals(request.method)) {
            String body = request.bodyText();
            String auth = request.header("Authorization");
            boolean bearerOk = requiredBearer == null || ("Bearer " + requiredBearer).equals(auth)
                    || (auth != null && auth.startsWith("Bearer ") && issuedToken.test(auth.substring(7)));
            if (bearerOk && body.contains("login=") && body.contains("passwd=")) {
                return newSession(status(302).header("Location", "/cgi/setclient?andr"));
            }
            return status(302).header("Location", "/vpns/error.html").header("Set-Cookie", "NSC_VPNERR=4001; Path=/");
        }
        if ("/cgi/login".equals(path)) {
            // OAuth sign-in: the session and its token
            return newSession(status(200).header("NSG_OAuthToken", UUID.randomUUID().toString()));
        }
        if ("/cgi/setclient?andr".equals(path)) {
            return status(hasSession(request) ? 302 : 403);
        }
        if (path.startsWith("/SecureBrowse/")) {
            return secureBrowse(request, path.substring("/SecureBrowse/".length()));
        }
        if ("/cfg".equals(path)) {
            if (!hasSession(request)) {
                return status(403);
            }
            return new StoreServer.Response(200, "application/json", "{\"gateway\":\"127.0.0.1\",\"gatewayIP\":\"127.0.0.1\","
                    + "\"splitTunnel\":131072,\"routeList\":[\"10.0.0.0/8\"],\"suffixList\":[\"corp.example\"]}");
        }
        if (challenge != null && !hasSession(request)) {
            return status(401).header("WWW-Authenticate", challenge);
        }
        return status(404);
    }

    /**
     * SecureBrowse: /SecureBrowse/<http|https>/<host[:port]><path> is the request forwarded to that
     * target for a session it issued. Only loopback targets, and the intranet addresses they stand for, are reached.
     */
    private StoreServer.Response secureBrowse(StoreServer.Request request, String rest) {
        if (!hasSession(request)) {
            return status(403);
        }
        int slash = rest.indexOf('/');
        int pathStart = slash < 0 ? -1 : rest.indexOf('/', slash + 1);
        if (slash < 0) {
            return status(400);
        }
        String scheme = rest.substring(0, slash);
        String hostPort = pathStart < 0 ? rest.substring(slash + 1) : rest.substring(slash + 1, pathStart);
        hostPort = intranet.getOrDefault(hostPort, hostPort);
        String targetPath = pathStart < 0 ? "/" : rest.substring(pathStart);
        String host = hostPort.split(":")[0];
        if (!host.equals("127.0.0.1") && !host.equals("localhost")) {
            return status(502);
        }
        okhttp3.Request.Builder forward = new okhttp3.Request.Builder().url(scheme + "://" + hostPort + targetPath);
        for (Map.Entry<String, String> header : request.headers.entrySet()) {
            String name = header.getKey();
            if (!name.equals("host") && !name.equals("cookie") && !name.equals("content-length") && !name.equals("connection")) {
                forward.header(name, header.getValue());
            }
        }
        String method = request.method;
        forward.method(method, okhttp3.internal.http.HttpMethod.permitsRequestBody(method)
                ? okhttp3.RequestBody.create(null, request.body) : null);
        try (okhttp3.Response answer = new okhttp3.OkHttpClient().newCall(forward.build()).execute()) {
            String type = answer.header("Content-Type");
            byte[] body = answer.body() == null ? new byte[0] : answer.body().bytes();
            StoreServer.Response response = new StoreServer.Response(answer.code(), type, body);
            for (String name : answer.headers().names()) {
                if (!name.equalsIgnoreCase("Content-Length") && !name.equalsIgnoreCase("Transfer-Encoding")
                        && !name.equalsIgnoreCase("Connection") && !name.equalsIgnoreCase("Content-Type")) {
                    response.header(name, answer.header(name));
                }
            }
            return response;
        } catch (IOException e) {
            return status(504);
        }
    }

    public Map<String, Boolean> getSessions() {
        return Collections.unmodifiableMap(sessions);
    }
}
