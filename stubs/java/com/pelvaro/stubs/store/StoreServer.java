/*
 * STAND-IN: the app store server the workspace helper and the auth manager talk to. The real server
 * can't be had here, so this is a small plain-HTTP server bound to loopback (127.0.0.1, a free port)
 * that answers the store's requests from its own data:
 *   - every store page carries the store's instance id in the X-StoreFront-InstanceId header
 *     (the auth type probe reads it; a page outside the store has none);
 *   - GET {STORE_PATH}/accounts  the account records XML (one "Store" account with its service);
 *   - GET {STORE_PATH}/discovery the discovery document XML (end-point, auth end-point, services).
 * Requests are dispatched by a router (method + path): other parts add their endpoints with route(), and
 * a stand-in served on a StoreServer of its own answers what no route names with fallback().
 * start() serves HTTPS (the store's protocol; the helpers' OkHttp clients allow TLS only) with a
 * self-signed certificate for 127.0.0.1 made for this stand-in (keytool, EC P-256, in LOOPBACK_KEYSTORE);
 * trustOnThisMachine() makes this JVM trust it. startPlain() serves plain HTTP.
 * Tests and the start run it; nothing here is the vendor's.
 */
package com.pelvaro.stubs.store;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StoreServer {

    public static final String INSTANCE_ID_HEADER = "X-StoreFront-InstanceId";
    public static final String STORE_PATH = "/store";

    /** PKCS12, password LOOPBACK_KEYSTORE_PASSWORD: a self-signed key and certificate for 127.0.0.1 / localhost. */
    private static final String LOOPBACK_KEYSTORE = "MIIEDgIBAzCCA7gGCSqGSIb3DQEHAaCCA6kEggOlMIIDoTCCASgGCSqGSIb3DQEHAaCCARkEggEVMIIBETCCAQ0GCyqGSIb3DQEMCgECoIG9MIG6MGYGCSqGSIb3DQEFDTBZMDgGCSqGSIb3DQEFDDArBBTe1hX8yFdlWCKTQJra4QlPrghVygICJxACASAwDAYIKoZIhvcNAgkFADAdBglghkgBZQMEASoEEAbHIYry6YLh0IRNqRVjAW0EUHQkQhGo0WLyak4r5zw2/HnXbmGf7emp807yncAB0fMIfiejU8nkMIRFNMty9w1N6JFc06XbWQUHmH0cbeYnnN6JBLwXYWMDluG5nCSmAM0CMT4wGQYJKoZIhvcNAQkUMQweCgBzAHQAbwByAGUwIQYJKoZIhvcNAQkVMRQEElRpbWUgMTc5NzQyNzI5ODUyMjCCAnEGCSqGSIb3DQEHBqCCAmIwggJeAgEAMIICVwYJKoZIhvcNAQcBMGYGCSqGSIb3DQEFDTBZMDgGCSqGSIb3DQEFDDArBBTlsUpYKmv7gWWALXThlMymScnR8gICJxACASAwDAYIKoZIhvcNAgkFADAdBglghkgBZQMEASoEEGXv/ct6zILfxEAGTGDa0VGAggHgw4L/DE/Rs5XalyM5Omwo5DDI9BzCZxhWIC9viHoSOp6dECk6eB42aaTnaZB52UBmSyDJ2G20KWD5wjKYC0ft88NTiK8qUNibINfNUOkj9UUAN59cwr4OBXfIaLowd1eK3Lr2umO9TQMrJk+fPwuZbLbjdAPd2OY0QsbYW4/WSvgRbSnc5cu8Y8kUT0Pd6Yx9hvR9xP2j3V3BgPBaUNTga35T/wstfJL6j3zq++8U1sdvNQj1PbGee6qViR/PSHmJq7zkHi19JPuX+1brUz7jBlV3uAnMvhOhgEB3cWFH607v7pRx+r/B2UZ/ZPkqXedcigbAwVk/qJKh1Yw0D5Uqsx0RBGV2w4W1wnwZzuxJvBb+GGEAJ0hHHNqhKgXS+ZkmRODnSw5oRiS5Y0vCiv7W1Wmarj0qqTgJN10kr+laYZwfcZ5MsVfZlmd3jkRWfwqzz0AxqpBB9B7c43m9Z3wsbWCrrfKT3NAPFsUz7uMZnnSPTZ4Uv7XVwrRZr3dE6BcKGvQDD93457djLD0c7quofffWwSNWrh3FuVvB602cmUl0QAfZi7O8PG0h1SjMbXC0g6K7TTebA9vZ3fA/+pHhW3CAUBXuvXAhjzAXbx5ZYp65mu1UP8FK6xlE46Itx20VME0wMTANBglghkgBZQMEAgEFAAQgLS/xKIwotVNYA1jqovnwpe1i2KJxwvKr8FQqRbPlb2gEFJyezMThaNuCP9986XJCLSp1ldPYAgInEA==";
    private static final char[] LOOPBACK_KEYSTORE_PASSWORD = "storepass".toCharArray();

    /** Answers one request. */
    public interface Handler {
        Response handle(Request request) throws IOException;
    }

    /** One parsed request: method, path (without query), query, headers (names lower case), body. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, String> headers;
        public final byte[] body;

        Request(String method, String path, String query, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** A response: status, headers, body. */
    public static final class Response {
        public final int code;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public final byte[] body;

        public Response(int code, String contentType, String body) {
            this(code, contentType, body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
        }

        public Response(int code, String contentType, byte[] body) {
            this.code = code;
            this.body = body;
            if (contentType != null) {
                headers.put("Content-Type", contentType);
            }
        }

        public Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    // the store's own data
    private final String instanceId = UUID.randomUUID().toString();
    private final String storeId = "store1";
    private final String storeName = "Store";
    private final String storeGuid = UUID.randomUUID().toString();
    private final String customerId = "customer1";

    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private volatile Handler fallback;
    private ServerSocket serverSocket;
    private Thread acceptThread;
    private String scheme = "https";

    public StoreServer() {
        route("GET", STORE_PATH, request -> storePage(new Response(200, "text/html", "<html><body>" + storeName + "</body></html>")));
        route("GET", STORE_PATH + "/accounts", request -> storePage(new Response(200, "application/xml", accountRecords())));
        route("GET", STORE_PATH + "/discovery", request -> storePage(new Response(200, "application/xml", discoveryDocument())));
    }

    /** Adds (or replaces) the handler for a method and an exact path. */
    public StoreServer route(String method, String path, Handler handler) {
        routes.put(method.toUpperCase(Locale.ROOT) + " " + path, handler);
        return this;
    }

    /** The handler for the requests that no route names. */
    public StoreServer fallback(Handler handler) {
        fallback = handler;
        return this;
    }

    /** Marks a response as the store's own page (its instance id header). */
    public Response storePage(Response response) {
        return response.header(INSTANCE_ID_HEADER, instanceId);
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getStoreGuid() {
        return storeGuid;
    }

    public String getCustomerId() {
        return customerId;
    }

    /** https://127.0.0.1:port + path (http:// after startPlain()) */
    public String url(String path) {
        return scheme + "://127.0.0.1:" + getPort() + path;
    }

    public String storeUrl() {
        return url(STORE_PATH);
    }

    public String accountsUrl() {
        return url(STORE_PATH + "/accounts");
    }

    public String discoveryUrl() {
        return url(STORE_PATH + "/discovery");
    }

    public String endpointsUrl() {
        return url(STORE_PATH + "/endpoints");
    }

    public String authEndpointUrl() {
        return url(STORE_PATH + "/auth");
    }

    private String accountRecords() {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<accounts>\n"
                + " <account>\n"
                + "  <name>" + storeName + "</name>\n"
                + "  <metadata>\n"
                + "   <Service type=\"Store\">\n"
                + "    <SRID>" + storeId + "</SRID>\n"
                + "    <Name>" + storeName + "</Name>\n"
                + "    <Address>" + discoveryUrl() + "</Address>\n"
                + "   </Service>\n"
                + "   <property name=\"storeGuid\" value=\"" + storeGuid + "\"/>\n"
                + "   <property name=\"customerId\" value=\"" + customerId + "\"/>\n"
                + "  </metadata>\n"
                + " </account>\n"
                + "</accounts>\n";
    }

    private String discoveryDocument() {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<discovery>\n"
                + " <End-point>" + endpointsUrl() + "</End-point>\n"
                + " <AuthEnd-point>" + authEndpointUrl() + "</AuthEnd-point>\n"
                + " <Services>\n"
                + "  <Service type=\"Store\">\n"
                + "   <SRID>" + storeId + "</SRID>\n"
                + "   <Name>" + storeName + "</Name>\n"
                + "   <Address>" + storeUrl() + "</Address>\n"
                + "  </Service>\n"
                + " </Services>\n"
                + "</discovery>\n";
    }

    private static KeyStore loopbackKeyStore() throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new ByteArrayInputStream(Base64.getDecoder().decode(LOOPBACK_KEYSTORE)), LOOPBACK_KEYSTORE_PASSWORD);
        return keyStore;
    }

    /**
     * Makes this JVM's default trust (javax.net.ssl.trustStore) the stand-in's certificate, so clients
     * built with the platform's trust managers accept the loopback store.
     */
    public static void trustOnThisMachine() throws IOException, GeneralSecurityException {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("store", loopbackKeyStore().getCertificate("store"));
        File file = File.createTempFile("store-trust", ".p12");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            trust.store(out, LOOPBACK_KEYSTORE_PASSWORD);
        }
        System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", new String(LOOPBACK_KEYSTORE_PASSWORD));
    }

    /** Serves HTTPS on 127.0.0.1 at a free port. */
    public synchronized void start() throws IOException {
        try {
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(loopbackKeyStore(), LOOPBACK_KEYSTORE_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            serverSocket = context.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        scheme = "https";
        listen();
    }

    /** Serves plain HTTP on 127.0.0.1 at a free port. */
    public synchronized void startPlain() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        scheme = "http";
        listen();
    }

    private void listen() {
        acceptThread = new Thread(this::acceptLoop, "StoreServer");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public synchronized void stop() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
            if (acceptThread != null) {
                acceptThread.join(5000);
            }
        } catch (IOException ignored) {
            // closing anyway
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread worker = new Thread(() -> serve(socket), "StoreServer-conn");
                worker.setDaemon(true);
                worker.start();
            } catch (SocketException closed) {
                return;
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) {
                return;
            }
            String[] parts = requestLine.split(" ");
            String method = parts[0].toUpperCase(Locale.ROOT);
            String target = parts.length > 1 ? parts[1] : "/";
            Map<String, String> headers = new LinkedHashMap<>();
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
            }
            byte[] body = new byte[0];
            String length = headers.get("content-length");
            if (length != null) {
                body = readFully(in, Integer.parseInt(length));
            }
            int q = target.indexOf('?');
            String path = q >= 0 ? target.substring(0, q) : target;
            String query = q >= 0 ? target.substring(q + 1) : null;
            Request request = new Request(method, path, query, Collections.unmodifiableMap(headers), body);

            Handler handler = routes.getOrDefault(method + " " + path, fallback);
            Response response;
            if (handler == null) {
                response = new Response(404, "text/plain", "Not Found");
            } else {
                try {
                    response = handler.handle(request);
                } catch (RuntimeException | IOException e) {
                    response = new Response(500, "text/plain", String.valueOf(e));
                }
            }
            write(s.getOutputStream(), response, !"HEAD".equals(method));
        } catch (IOException ignored) {
            // the client went away
        }
    }

    private static void write(OutputStream out, Response response, boolean withBody) throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(response.code).append(' ').append(reason(response.code)).append("\r\n");
        for (Map.Entry<String, String> header : response.headers.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        head.append("Content-Length: ").append(response.body.length).append("\r\n");
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (withBody) {
            out.write(response.body);
        }
        out.flush();
    }

    private static String reason(int code) {
        switch (code) {
            case 200: return "OK";
            case 302: return "Found";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            default: return code >= 500 ? "Server Error" : "Status";
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return line.toString("ISO-8859-1");
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        int read = 0;
        while (read < length) {
            int n = in.read(data, read, length - read);
            if (n < 0) {
                break;
            }
            read += n;
        }
        return data;
    }
}
