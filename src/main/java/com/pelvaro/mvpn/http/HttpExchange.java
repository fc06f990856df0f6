package com.pelvaro.mvpn.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One request/response pair passing through the local proxy: the client's request (line, headers,
 * body), the response's status line and headers, and the log text gathered on the way.
 */
public class HttpExchange {

    private final boolean secure;
    private final RequestLine requestLine;
    private final Headers requestHeaders;
    private final byte[] body;
    private StatusLine statusLine;
    private Headers responseHeaders;
    private final StringBuilder requestLog = new StringBuilder();
    private final StringBuilder responseLog = new StringBuilder();
    private boolean certImported;

    public HttpExchange(boolean secure, RequestLine requestLine, Headers requestHeaders, byte[] body) {
        this.secure = secure;
        this.requestLine = requestLine;
        this.requestHeaders = requestHeaders;
        this.body = body;
    }

    /**
     * Reads one request from the client: request line, headers and a body of Content-Length bytes
     * or in chunks (the chunks are joined). Returns null if the stream ends before a request line.
     *
     * @param secure whether the request came inside a TLS connection (scheme https)
     */
    public static HttpExchange read(InputStream in, boolean secure) throws IOException {
        String line = readLine(in);
        while (line != null && line.isEmpty()) {
            line = readLine(in);
        }
        if (line == null) {
            return null;
        }
        RequestLine requestLine = RequestLine.parse(line);
        Headers headers = Headers.read(in);
        byte[] body = readBody(in, headers);
        return new HttpExchange(secure, requestLine, headers, body);
    }

    private static byte[] readBody(InputStream in, Headers headers) throws IOException {
        String te = headers.get("transfer-encoding");
        if (te != null && te.toLowerCase(Locale.US).contains("chunked")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while (true) {
                String sizeLine = readLine(in);
                if (sizeLine == null) {
                    throw new IOException("Unexpected end of chunked body");
                }
                int semi = sizeLine.indexOf(';');
                int size = Integer.parseInt((semi >= 0 ? sizeLine.substring(0, semi) : sizeLine).trim(), 16);
                if (size == 0) {
                    // trailers up to the empty line
                    Headers.read(in);
                    break;
                }
                out.write(readFully(in, size));
                readLine(in);
            }
            // the body is passed on whole, so its framing changes to a length
            headers.remove("transfer-encoding", true);
            headers.set("content-length", String.valueOf(out.size()));
            return out.toByteArray();
        }
        String length = headers.get("content-length");
        if (length != null) {
            int n = Integer.parseInt(length.trim());
            return n > 0 ? readFully(in, n) : new byte[0];
        }
        return null;
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] data = new byte[n];
        int off = 0;
        while (off < n) {
            int r = in.read(data, off, n - off);
            if (r < 0) {
                throw new IOException("Unexpected end of body");
            }
            off += r;
        }
        return data;
    }

    /** One line without its CR LF (ISO-8859-1), or null at the end of the stream. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            line.write(c);
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        String s = new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    public boolean isSecure() {
        return secure;
    }

    public RequestLine getRequestLine() {
        return requestLine;
    }

    public Headers getRequestHeaders() {
        return requestHeaders;
    }

    public byte[] getBody() {
        return body;
    }

    public StatusLine getStatusLine() {
        return statusLine;
    }

    public void setStatusLine(StatusLine statusLine) {
        this.statusLine = statusLine;
    }

    public Headers getResponseHeaders() {
        return responseHeaders;
    }

    public void setResponseHeaders(Headers responseHeaders) {
        this.responseHeaders = responseHeaders;
    }

    public String getRequestLog() {
        return requestLog.toString();
    }

    public void appendRequestLog(String text) {
        requestLog.append(text);
    }

    public String getResponseLog() {
        return responseLog.toString();
    }

    public void appendResponseLog(String text) {
        responseLog.append(text);
    }

    public boolean isCertImported() {
        return certImported;
    }

    public void setCertImported(boolean certImported) {
        this.certImported = certImported;
    }

    /**
     * A request line, e.g. "GET http://host:8080/a?b HTTP/1.1" (proxy form), "GET /a?b HTTP/1.1"
     * (origin form, host from the Host header) or "CONNECT host:443 HTTP/1.1". Path, query and
     * fragment are kept in their encoded form.
     */
    public static class RequestLine {
        private final String method;
        private final String target;
        private final String version;
        private String host;
        private int port = -1;
        private String userInfo;
        private String path;
        private String query;
        private String fragment;

        RequestLine(String method, String target, String version) {
            this.method = method;
            this.target = target;
            this.version = version;
        }

        public static RequestLine parse(String line) throws IOException {
            String[] parts = line.trim().split("\\s+");
            if (parts.length != 3) {
                throw new IOException("Malformed request line: " + line);
            }
            RequestLine rl = new RequestLine(parts[0].toUpperCase(Locale.US), parts[1], parts[2]);
            try {
                if ("CONNECT".equals(rl.method)) {
                    URI authority = new URI("tunnel://" + rl.target);
                    rl.host = authority.getHost();
                    rl.port = authority.getPort();
                    rl.path = "";
                } else {
                    URI uri = new URI(rl.target);
                    rl.host = uri.getHost();
                    rl.port = uri.getPort();
                    rl.userInfo = uri.getRawUserInfo();
                    rl.path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
                    rl.query = uri.getRawQuery();
                    rl.fragment = uri.getRawFragment();
                }
            } catch (URISyntaxException e) {
                throw new IOException("Malformed request target: " + rl.target, e);
            }
            return rl;
        }

        public String getMethod() {
            return method;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }

        public String getUserInfo() {
            return userInfo;
        }

        public String getPath() {
            return path;
        }

        public String getQuery() {
            return query;
        }

        public String getFragment() {
            return fragment;
        }

        public String getVersion() {
            return version;
        }

        public String getText() {
            return method + " " + target + " " + version;
        }
    }

    /** A response status line, e.g. "HTTP/1.1 200 OK". */
    public static class StatusLine {
        private final String text;

        public StatusLine(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        /** The status code, or -1 if the line has none. */
        public int getCode() {
            String[] parts = text.split(" ");
            try {
                return parts.length > 1 ? Integer.parseInt(parts[1]) : -1;
            } catch (NumberFormatException e) {
                return -1;
            }
        }
    }

    /** Message headers in their order; names compare without regard to case. */
    public static class Headers {
        private final List<String[]> entries = new ArrayList<String[]>();

        /** Reads header lines up to the empty line. */
        public static Headers read(InputStream in) throws IOException {
            Headers headers = new Headers();
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.add(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
            return headers;
        }

        /** The headers of a connection's response, as HttpURLConnection.getHeaderFields gives them. */
        public static Headers fromMap(Map<String, List<String>> fields) {
            Headers headers = new Headers();
            for (Map.Entry<String, List<String>> field : fields.entrySet()) {
                if (field.getKey() != null) {
                    for (String value : field.getValue()) {
                        headers.add(field.getKey(), value);
                    }
                }
            }
            return headers;
        }

        public void add(String name, String value) {
            entries.add(new String[]{name, value});
        }

        /** The first value of the header, or null. */
        public String get(String name) {
            for (String[] e : entries) {
                if (e[0].equalsIgnoreCase(name)) {
                    return e[1];
                }
            }
            return null;
        }

        public String getHeader(String name) {
            return get(name);
        }

        /** Replaces every value of the header by this one. */
        public void set(String name, String value) {
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i)[0].equalsIgnoreCase(name)) {
                    entries.get(i)[1] = value;
                    for (int j = entries.size() - 1; j > i; j--) {
                        if (entries.get(j)[0].equalsIgnoreCase(name)) {
                            entries.remove(j);
                        }
                    }
                    return;
                }
            }
            add(name, value);
        }

        /** Removes the header: every occurrence if {@code all}, else the first. */
        public void remove(String name, boolean all) {
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i)[0].equalsIgnoreCase(name)) {
                    entries.remove(i--);
                    if (!all) {
                        return;
                    }
                }
            }
        }

        /** Values by header name (the first spelling seen), in order. */
        public Map<String, List<String>> asMap() {
            Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
            Map<String, String> spelling = new LinkedHashMap<String, String>();
            for (String[] e : entries) {
                String key = e[0].toLowerCase(Locale.US);
                if (!spelling.containsKey(key)) {
                    spelling.put(key, e[0]);
                    map.put(e[0], new ArrayList<String>());
                }
                map.get(spelling.get(key)).add(e[1]);
            }
            return map;
        }

        /** The Host header's host, with its port ("host:port") if {@code withPort}; null without one. */
        public String getHost(boolean withPort) {
            String host = get("host");
            if (host == null || withPort) {
                return host;
            }
            int colon = host.lastIndexOf(':');
            return colon > 0 && host.indexOf(']') < colon ? host.substring(0, colon) : host;
        }

        /** The Host header's port, or -1 without one. */
        public int getPort() {
            String host = get("host");
            if (host == null) {
                return -1;
            }
            int colon = host.lastIndexOf(':');
            if (colon <= 0 || host.indexOf(']') > colon) {
                return -1;
            }
            try {
                return Integer.parseInt(host.substring(colon + 1).trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        /**
         * "Name: value" lines, each ending in CR LF.
         *
         * @param terminate end with the empty line that closes a header block on the wire
         * @param mask      show "******" in place of each value (for logs)
         */
        public String format(boolean terminate, boolean mask) {
            StringBuilder sb = new StringBuilder();
            for (String[] e : entries) {
                sb.append(e[0]).append(": ").append(mask ? "******" : e[1]).append("\r\n");
            }
            if (terminate) {
                sb.append("\r\n");
            }
            return sb.toString();
        }
    }
}
