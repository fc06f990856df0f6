package com.pelvaro.mvpn.connection;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.pelvaro.mvpn.http.HttpExchange;
import com.pelvaro.mvpn.mitm.ConnectionParams;
import com.pelvaro.mvpn.mitm.ProxyHelper;
import com.pelvaro.mvpn.n.PkinitOps;
import com.pelvaro.mvpn.proxy2.MitmLogger;
import com.pelvaro.mvpn.proxy2.RequestHandler;
import com.pelvaro.mvpn.proxy2.ResponseHandler;
import com.pelvaro.sdk.appcore.model.SplitTunnelRules;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;

/**
 * Serves one client of the local proxy: checks that the client is this app's (the proxy token as
 * User-Agent suffix or Proxy-Authorization, else a 407 challenge), terminates the TLS of a CONNECT
 * with the tunnel certificate, and sends each request through the gateway's SecureBrowse path, or
 * straight to the host when the split-tunnel rules exclude it. One request per connection. A 403 of
 * the gateway (it refuses the session cookie, as on its sign-in paths) ends the gateway session
 * (session expiry); a 401 with a PKINIT challenge is answered with the client certificate.
 */
public class ClientConnectionHandler {

    private static final String TAG = "MITMv2-ClientConnectionHandler";

    private static final MitmLogger logger = MitmLogger.getInstance();

    private final TunnelConfiguration tunnelConfiguration;
    private final String userAgentSuffix;
    private final SplitTunnelRules splitTunnelRules;

    public ClientConnectionHandler(TunnelConfiguration tunnelConfiguration, String userAgentSuffix) {
        this.tunnelConfiguration = tunnelConfiguration;
        this.userAgentSuffix = userAgentSuffix;
        this.splitTunnelRules = tunnelConfiguration.getSplitTunnelRules() != null
                ? tunnelConfiguration.getSplitTunnelRules() : new SplitTunnelRules(tunnelConfiguration);
    }

    /**
     * Hands the client to a pool thread, which serves it and closes it.
     *
     * @throws IOException if the client connection is already closed
     */
    public void handle(final Socket client, final Context context) throws IOException {
        if (client == null || client.isClosed()) {
            throw new IOException("Client connection is closed");
        }
        ExecutorHolder.getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                serve(client, context);
            }
        });
    }

    private void serve(Socket client, Context context) {
        try {
            HttpExchange exchange = HttpExchange.read(client.getInputStream(), false);
            if (exchange == null) {
                return;
            }
            if (!isAuthorized(exchange)) {
                logger.warningMasked(TAG, "Client without the proxy token: ", exchange.getRequestLine().getText());
                ResponseHandler.sendProxyAuthChallenge(client);
                return;
            }
            if ("CONNECT".equals(exchange.getRequestLine().getMethod())) {
                String host = exchange.getRequestLine().getHost();
                int port = exchange.getRequestLine().getPort();
                ResponseHandler.writeRequestHeader(client.getOutputStream(), host, port, "OK",
                        "HTTP/1.1 200 Connection established");
                SSLSocket tls = (SSLSocket) TunnelCertificate.getServerSocketFactory()
                        .createSocket(client, host, port, true);
                tls.setUseClientMode(false);
                tls.startHandshake();
                try {
                    HttpExchange inner = HttpExchange.read(tls.getInputStream(), true);
                    if (inner != null) {
                        forward(inner, tls.getOutputStream(), context);
                    }
                } finally {
                    ProxyHelper.closeQuietly(tls);
                }
            } else {
                forward(exchange, client.getOutputStream(), context);
            }
        } catch (Exception e) {
            logger.errorMasked(TAG, "Client request failed: " + e, null);
        } finally {
            ProxyHelper.closeQuietly(client);
        }
    }

    /** Whether the request carries the proxy token; with no token set every client is let in. */
    boolean isAuthorized(HttpExchange exchange) {
        if (userAgentSuffix == null || userAgentSuffix.isEmpty()) {
            return true;
        }
        String userAgent = exchange.getRequestHeaders().get("user-agent");
        if (userAgent != null && userAgent.contains(userAgentSuffix)) {
            return true;
        }
        String proxyAuth = exchange.getRequestHeaders().get("proxy-authorization");
        String expected = "Basic " + Base64.encodeToString(
                (userAgentSuffix + ":" + userAgentSuffix).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        return proxyAuth != null && proxyAuth.trim().equals(expected);
    }

    private void forward(HttpExchange exchange, OutputStream clientOut, Context context) throws IOException {
        String host = exchange.getRequestLine().getHost() != null && !exchange.getRequestLine().getHost().isEmpty()
                ? exchange.getRequestLine().getHost() : exchange.getRequestHeaders().getHost(false);
        boolean tunnelled = splitTunnelRules.shouldTunnel(host);
        logger.debugMasked(TAG, (tunnelled ? "[Tunneled] " : "[Direct] ") + exchange.getRequestLine().getMethod() + " to ", host);

        if (!tunnelled && !exchange.isSecure()) {
            relayDirect(exchange, clientOut);
            return;
        }

        HttpsURLConnection conn = tunnelled
                ? RequestHandler.openTunneledConnection(context, tunnelConfiguration, gatewayPort(), exchange)
                : RequestHandler.openDirectConnection(exchange);
        if (conn == null) {
            clientOut.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                    .getBytes(StandardCharsets.ISO_8859_1));
            clientOut.flush();
            return;
        }

        if (tunnelled && conn.getResponseCode() == HttpsURLConnection.HTTP_FORBIDDEN) {
            // the gateway refuses the session cookie: the session expired
            ConnectionParams params = ConnectionParams.getInstance();
            if (params != null) {
                params.handleCookieExpired(tunnelConfiguration.getCookie(), context);
            }
        } else if (tunnelled && conn.getResponseCode() == HttpsURLConnection.HTTP_UNAUTHORIZED) {
            conn = answerPkinitChallenge(exchange, conn, context);
        }

        logger.logGatewayResponse(conn, exchange);
        exchange.setStatusLine(new HttpExchange.StatusLine(conn.getHeaderField(0)));
        HttpExchange.Headers headers = HttpExchange.Headers.fromMap(conn.getHeaderFields());
        headers.set("connection", "close");
        exchange.setResponseHeaders(headers);
        logger.logClientResponse(exchange);

        // an error answer without a body has no stream to read: status line and headers alone
        InputStream response = conn.getResponseCode() >= 400 && conn.getErrorStream() == null
                ? new ByteArrayInputStream((exchange.getStatusLine().getText() + "\r\n"
                        + headers.format(true, false)).getBytes(StandardCharsets.ISO_8859_1))
                : ResponseHandler.buildResponseStream(exchange, conn);
        try {
            copy(response, clientOut);
        } finally {
            response.close();
            conn.disconnect();
        }
        logger.logRequestBody(exchange);
        logger.logResponseBody(exchange);
    }

    /**
     * A 401 carrying a PKINIT challenge is answered once with the client certificate; the request
     * is then sent again with the answer. Any other 401 is passed on as it is.
     */
    private HttpsURLConnection answerPkinitChallenge(HttpExchange exchange, HttpsURLConnection conn, Context context)
            throws IOException {
        exchange.setResponseHeaders(HttpExchange.Headers.fromMap(conn.getHeaderFields()));
        String challenge = PkinitOps.getChallenge(exchange);
        if (challenge == null) {
            return conn;
        }
        String answer = PkinitOps.processPkinitRequest(challenge, exchange, context);
        if (answer == null) {
            return conn;
        }
        conn.disconnect();
        exchange.getRequestHeaders().set("authorization", "CitrixPKOp " + answer);
        HttpsURLConnection retried = RequestHandler.openTunneledConnection(context, tunnelConfiguration,
                gatewayPort(), exchange);
        return retried != null ? retried : conn;
    }

    /** Plain HTTP to a host outside the tunnel: the request goes out as is and the answer comes back raw. */
    private void relayDirect(HttpExchange exchange, OutputStream clientOut) throws IOException {
        Socket target = RequestHandler.openDirectSocket(exchange);
        try {
            HttpExchange.RequestLine line = exchange.getRequestLine();
            String pathAndQuery = line.getPath() + (line.getQuery() != null ? "?" + line.getQuery() : "");
            exchange.getRequestHeaders().set("connection", "close");
            OutputStream out = target.getOutputStream();
            out.write((line.getMethod() + " " + pathAndQuery + " " + line.getVersion() + "\r\n"
                    + exchange.getRequestHeaders().format(true, false)).getBytes(StandardCharsets.ISO_8859_1));
            if (exchange.getBody() != null) {
                out.write(exchange.getBody());
            }
            out.flush();
            copy(target.getInputStream(), clientOut);
        } finally {
            ProxyHelper.closeQuietly(target);
        }
    }

    /** The gateway's port: that of the configured gateway address, else 443. */
    private int gatewayPort() {
        String address = tunnelConfiguration.getAgAddress();
        int port = address != null ? Uri.parse(address).getPort() : -1;
        return port != -1 ? port : 443;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        out.flush();
    }
}
