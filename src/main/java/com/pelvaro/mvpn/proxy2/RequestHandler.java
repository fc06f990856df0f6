package com.pelvaro.mvpn.proxy2;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import citrix.java.net.URL;

import com.pelvaro.mvpn.connection.SocketFactoryProvider;
import com.pelvaro.mvpn.exceptions.TunnelException;
import com.pelvaro.mvpn.http.HttpExchange;
import com.pelvaro.sdk.appcore.model.MdxWorx;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class RequestHandler {

    private static final String TAG = "MITMv2-RequestHandler";

    private static final MitmLogger logger = MitmLogger.getInstance();

    /**
     * Compared after upper-casing, so "post" counts; GET, HEAD and other methods never get a body
     * written.
     */
    private static final List<String> methodsWithBody = new ArrayList<>(Arrays.asList("DELETE", "PATCH", "POST", "PUT"));

    /**
     * Override user agent header based on the configuration.
     * @param originalUserAgent - original user agent string
     * @return Optionally overridden user agent string.
     */
    public static String overrideUserAgent(final String originalUserAgent) {
        String updatedUserAgent = originalUserAgent;

        final Pair mdxUserAgent = MdxWorx.getUserAgent();
        // Applies only when the configured replacement (second) is non-empty; a null first
        // replaces any agent, otherwise the agent must contain first. Example: first "Foo", agent
        // "Bar Foo/2" gives second in full.
        if (null != mdxUserAgent &&
                !TextUtils.isEmpty((CharSequence)mdxUserAgent.second)) {
            if (mdxUserAgent.first == null || updatedUserAgent.contains((CharSequence)mdxUserAgent.first)) {
                updatedUserAgent = (String)mdxUserAgent.second;
            }
        }

        return updatedUserAgent;
    }

    /**
     * Build target destination URI.
     * @param exchange - HTTP(S) exchange.
     * @return Target destination URI.
     * @throws URISyntaxException On URI syntax errors.
     */
    public static URI buildUri(final HttpExchange exchange) throws URISyntaxException {
        String uriScheme;
        int portToUse;

        // Default ports apply only when neither the request line nor the Host header gives one.
        if(exchange.isSecure()) {
            uriScheme = "https";
            portToUse = 443;
        }
        else {
            uriScheme = "http";
            portToUse = 80;
        }

        // Host from the request line, otherwise from the Host header
        final String path;
        // The request line host is used when non-null and non-empty, otherwise the Host header.
        if(exchange.getRequestLine().getHost() != null && !exchange.getRequestLine().getHost().isEmpty()) {
            path = exchange.getRequestLine().getHost();
        }
        else {
            path = exchange.getRequestHeaders().getHost(false);
        }

        if(exchange.getRequestLine().getPort() != -1) {
            portToUse = exchange.getRequestLine().getPort();
        }
        else if(exchange.getRequestHeaders().getPort() != -1) {
            portToUse = exchange.getRequestHeaders().getPort();
        }

        // The port is never -1 here because a default was set above.
        return new URI(uriScheme, exchange.getRequestLine().getUserInfo(), path,
                portToUse, exchange.getRequestLine().getPath(),
                exchange.getRequestLine().getQuery(), exchange.getRequestLine().getFragment());
    }

    /**
     * Builds the Secure Browse {@code URI} of the given request on the gateway.
     * @param proxyHost Gateway host
     * @param proxyPort Gateway port
     * @param exchange  HTTP(S) exchange.
     * @return {@code URI} to send the request to.
     * @throws URISyntaxException On URI syntax errors
     */
    public static URI buildProxyUri(final String proxyHost, final int proxyPort, final HttpExchange exchange)
            throws URISyntaxException {
        final StringBuilder secureBrowsePath = new StringBuilder();

        // Example: a secure request for example.com:8443 with path /a gives
        // /SecureBrowse/https/example.com:8443/a; query and fragment stay separate URI parts, and
        // the gateway URI is always https.
        secureBrowsePath.append("/SecureBrowse")
                .append("/")
                .append((exchange.isSecure()) ? "https" : "http").append("/")
                .append(exchange.getRequestLine().getHost() != null && !exchange.getRequestLine().getHost().isEmpty()
                        ? exchange.getRequestLine().getHost() : exchange.getRequestHeaders().getHost(false))
                .append(buildPortSuffix(exchange))
                .append(exchange.getRequestLine().getPath());

        return new URI("https", null, proxyHost, proxyPort, secureBrowsePath.toString(),
                exchange.getRequestLine().getQuery(), exchange.getRequestLine().getFragment());
    }

    /**
     * Opens network connection to the destination via Gateway.
     * @param context Application context
     * @param tunnelConfiguration VPN tunnel configuration to use.
     * @param port Gateway port
     * @param exchange HTTP(S) exchange
     * @return Connection to the destination via Gateway
     * @throws IOException on any I/O errors
     */
    public static HttpsURLConnection openTunneledConnection(final Context context,
                                                            final TunnelConfiguration tunnelConfiguration,
                                                            int port, final HttpExchange exchange)
            throws IOException {

        HttpsURLConnection conn = null;

        try {
            // Both header clean-ups change the exchange before headers are copied, so neither the
            // proxy suffix nor Proxy-Authorization is forwarded.
            stripUserAgentSuffix(exchange);
            addProxyAuthHeader(exchange);

            URI proxyUri = buildProxyUri(tunnelConfiguration.getAgHost(), port, exchange);

            logger.debugMasked(TAG, "[Tunneled] Preparing connection to: ", proxyUri.toString());

            conn = (HttpsURLConnection) URL.openConnection(proxyUri.toURL());
            citrix.javax.net.ssl.HttpsURLConnection.setSSLSocketFactory(conn,
                    SocketFactoryProvider.getSocketFactory(context, tunnelConfiguration));

            // Handle redirects by application code, not let connection handle it automatically
            citrix.javax.net.ssl.HttpsURLConnection.setInstanceFollowRedirects(conn, false);

            // Copy original headers
            addRequestHeaders(exchange, conn, tunnelConfiguration);

            logger.debugMasked(TAG, "[Tunneled] Using request method: ", exchange.getRequestLine().getMethod());

            citrix.javax.net.ssl.HttpsURLConnection.setRequestMethod(conn, exchange.getRequestLine().getMethod());

            // Only methods which may carry a body get one written
            if (isBodyMethod(exchange.getRequestLine().getMethod())) {

                writeRequestBody(exchange, conn);
            }

            logger.logGatewayRequest(conn, exchange, proxyUri);

            citrix.javax.net.ssl.HttpsURLConnection.connect(conn);
        } catch (URISyntaxException e) {
            // URI errors are rethrown as IOException so callers handle a single exception type.
            logger.errorMasked(TAG, "[Tunneled] Failed to create URI!!", e.getMessage());

            throw new IOException(e);
        } catch(TunnelException e) {
            // A TunnelException is logged and null returned, so callers never get an unsecured
            // connection and must expect null.
            logger.errorMasked(TAG, "[Tunneled] Failed to secure connection: ", e.getMessage());

            conn = null;
        }

        return conn;
    }

    /**
     * Writes all data from request body back into connection.
     * @param exchange Exchange with data
     * @param connection to write to
     * @throws IOException on any I/O errors
     */
    public static void writeRequestBody(final HttpExchange exchange,
                                        final HttpsURLConnection connection) throws IOException {
        // A null or empty body writes nothing and leaves output disabled; otherwise the fixed
        // length is set before the stream is opened so the body is sent with a known length and no
        // buffering.
        if (exchange.getBody() != null && exchange.getBody().length > 0) {
            citrix.javax.net.ssl.HttpsURLConnection.setFixedLengthStreamingMode(connection, exchange.getBody().length);
            citrix.javax.net.ssl.HttpsURLConnection.setDoOutput(connection, true);

            BodyWriter.write(citrix.javax.net.ssl.HttpsURLConnection.getOutputStream(connection),
                    exchange.getBody(),
                    "From Application");
        }
    }

    /**
     * Apply headers to the given {@code connection} both from given {@code exchange} and from
     * given {@code tunnelConfiguration}.
     * @param exchange Exchange object.
     * @param connection Connection to apply headers.
     * @param tunnelConfiguration VPN tunnel configuration.
     */
    private static void addRequestHeaders(final HttpExchange exchange,
                                          final HttpsURLConnection connection,
                                          final TunnelConfiguration tunnelConfiguration) {
        // Copy original headers
        if (exchange.getRequestHeaders() != null) {
            for (Map.Entry<String, List<String>> httpsHeader : exchange.getRequestHeaders().asMap().entrySet()) {
                for (String headerValue : httpsHeader.getValue()) {
                    citrix.javax.net.ssl.HttpsURLConnection.addRequestProperty(connection, httpsHeader.getKey(),
                            headerValue);
                }
            }
        }

        // Cookie from the tunnel configuration
        citrix.javax.net.ssl.HttpsURLConnection.addRequestProperty(connection, "cookie",
                tunnelConfiguration.getCookie());

        // Host header
        citrix.javax.net.ssl.HttpsURLConnection.setRequestProperty(connection, "host",
                tunnelConfiguration.getAgHost());

        // Gateway Host header
        citrix.javax.net.ssl.HttpsURLConnection.setRequestProperty(connection, "x-citrix-gateway",
                tunnelConfiguration.getAgHost());
    }

    /**
     * Utility to build port suffix part of URI.
     * @param exchange HTTP(S) exchange
     * @return Port suffix part of URI
     */
    private static String buildPortSuffix(HttpExchange exchange) {
        // Request line port wins over the Host header; no port gives an empty suffix.
        int portToUse = -1;
        if(exchange.getRequestLine().getPort() != -1) {
            portToUse = exchange.getRequestLine().getPort();
        }
        else if(exchange.getRequestHeaders().getPort() != -1) {
            portToUse = exchange.getRequestHeaders().getPort();
        }

        if(portToUse > 0) {
            // Default ports drop the suffix: 80 for plain requests and 443 for secure ones; any
            // other positive port is kept.
            if(!exchange.isSecure() && 80 == portToUse) {
                return "";
            }

            if(exchange.isSecure() && 443 == portToUse) {
                return "";
            }

            return ":" + portToUse;
        }

        return "";
    }

    /**
     * Utility to detect HTTP requests with bodies.
     * @param requestMethod HTTP request method
     * @return {@code true} if request is assumed to have body, {@code false} otherwise.
     */
    public static boolean isBodyMethod(String requestMethod) {
        if(requestMethod == null) {
            return false;
        }

        return methodsWithBody.contains(requestMethod.toUpperCase());
    }

    /**
     * Opens direct network connection to the destination.
     * @param exchange Data exchange.
     * @return Connection to the destination
     * @throws IOException on any I/O errors
     * @see HttpsURLConnection
     */
    public static HttpsURLConnection openDirectConnection(HttpExchange exchange)
            throws IOException {

        HttpsURLConnection httpsConnection;

        try {
            stripUserAgentSuffix(exchange);
            addProxyAuthHeader(exchange);

            URI uri = buildUri(exchange);

            logger.debugMasked(TAG, "[Direct] Preparing connection to: ", uri.toString());

            httpsConnection = (HttpsURLConnection) URL.openConnection(uri.toURL());

            // Handle redirects by application code, not let connection handle it automatically
            citrix.javax.net.ssl.HttpsURLConnection.setInstanceFollowRedirects(httpsConnection, false);

            // Add all received request headers to target host
            if (exchange.getRequestHeaders() != null && exchange.getRequestHeaders().asMap() != null) {
                for (Map.Entry<String, List<String>> httpsHeader : exchange.getRequestHeaders().asMap().entrySet()) {
                    for (String headerValue : httpsHeader.getValue()) {
                        citrix.javax.net.ssl.HttpsURLConnection.addRequestProperty(httpsConnection,
                                httpsHeader.getKey(), headerValue);
                    }
                }
            }

            logger.debugMasked(TAG, "[Direct] Using request method: ", exchange.getRequestLine().getMethod());

            citrix.javax.net.ssl.HttpsURLConnection.setRequestMethod(httpsConnection,
                    exchange.getRequestLine().getMethod());

            // Only methods which may carry a body get one written
            if (isBodyMethod(exchange.getRequestLine().getMethod())) {
                writeRequestBody(exchange, httpsConnection);
            }

            citrix.javax.net.ssl.HttpsURLConnection.connect(httpsConnection);

            logger.debugMasked(TAG, "[Direct] Established connection to: ",
                    URL.toString(citrix.javax.net.ssl.HttpsURLConnection.getURL(httpsConnection)));
        } catch (URISyntaxException e) {
            logger.errorMasked(TAG, "[Direct] Failed to create URI!!", e.getMessage());

            throw new IOException(e);
        }

        return httpsConnection;
    }

    /**
     * Opens a plain socket connection directly to the destination of the request.
     *
     * @param exchange HTTP(S) exchange which needs to be processed.
     * @return Socket connected to the destination.
     */
    public static Socket openDirectSocket(HttpExchange exchange) throws IOException {

        URI uri;
        try {
            uri = buildUri(exchange);
        } catch (URISyntaxException ex) {
            logger.errorMasked(TAG, "Could not create an URI to connect to: ", ex.getMessage());
            throw new IOException(ex);
        }

        // Header clean-up changes the exchange itself, so any later write of these headers uses
        // the cleaned values.
        stripUserAgentSuffix(exchange);
        addProxyAuthHeader(exchange);

        Socket socket = citrix.java.net.Socket.createObject();
        try {
            // 60 seconds timeout
            citrix.java.net.Socket.setSoTimeout(socket, 60000);
            // 80kb input buffer
            citrix.java.net.Socket.setReceiveBufferSize(socket, 1024 * 80);
            // 80kb output buffer
            citrix.java.net.Socket.setSendBufferSize(socket, 1024 * 80);
            // Turnoff Nagle algorithm
            citrix.java.net.Socket.setTcpNoDelay(socket, true);

            final String destHost = uri.getHost();
            // Never -1, since buildUri always supplies a default port.
            final int destPort = uri.getPort();

            citrix.java.net.Socket.connect(socket, new InetSocketAddress(destHost, destPort));
        } catch (IOException e) {
            socket.close();
            throw e;
        }

        return socket;
    }

    /**
     * Removes the Proxy-Authorization header from the request.
     */
    public static void addProxyAuthHeader(HttpExchange exchange) {
        if (exchange != null && exchange.getRequestHeaders() != null) {
            exchange.getRequestHeaders().remove("Proxy-Authorization", true);
        }
    }

    /**
     * Strip user agent suffix set by proxy.
     */
    public static void stripUserAgentSuffix(HttpExchange exchange) {
        if (exchange != null && exchange.getRequestHeaders() != null) {
            String currentUserAgent = exchange.getRequestHeaders().get("user-agent");
            if (currentUserAgent != null) {
                String userAgentSuffix = ProxyServer.getUserAgentSuffix();
                if (userAgentSuffix != null && !userAgentSuffix.isEmpty()) {
                    // An agent equal to the suffix is removed entirely; otherwise every occurrence
                    // of the suffix is removed and only then overrideUserAgent applies, so agents
                    // without the suffix are left untouched.
                    if (userAgentSuffix.equals(currentUserAgent)) {
                        exchange.getRequestHeaders().remove("user-agent", false);
                    } else if (currentUserAgent.contains(userAgentSuffix)) {
                        currentUserAgent = currentUserAgent.replace(userAgentSuffix, "");
                        currentUserAgent = overrideUserAgent(currentUserAgent);
                        exchange.getRequestHeaders().set("user-agent", currentUserAgent);
                    }
                }
            }
        }

    }

}
