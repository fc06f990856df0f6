package com.pelvaro.mvpn.proxy2;

import com.pelvaro.mvpn.http.HttpExchange;
import com.pelvaro.mvpn.mitm.ProxyHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

public class ResponseHandler {

    private static final String TAG = "MITMv2-ResponseHandler";

    private static final MitmLogger logger = MitmLogger.getInstance();

    /**
     * Reads data from selected stream and creates new stream to provide data to client in required
     * way. Ensures that no data lost while processing response[response line, headers and body]
     * from server.
     *
     * @param exchange    - HTTP(S) exchange.
     * @param httpConn    - {@link HttpsURLConnection} to read data from.
     * @return Stream which contains the status line, headers and body of the response
     * @throws IOException on any I/O errors
     * @see HttpsURLConnection
     */
    public static InputStream buildResponseStream(final HttpExchange exchange,
                                                  final HttpsURLConnection httpConn) throws IOException {

        InputStream data;

        // When an error stream exists it is used raw: no gzip decoding, and only the chunked
        // header is dropped since the body is already de-chunked.
        if (citrix.javax.net.ssl.HttpsURLConnection.getErrorStream(httpConn) != null) {
            data = citrix.javax.net.ssl.HttpsURLConnection.getErrorStream(httpConn);
            if (isChunked(exchange)) {
                exchange.getResponseHeaders().remove("transfer-encoding", true);
            }
            logger.debugMasked(TAG, "Using error stream...", null);
        } else {
            if (isChunked(exchange)) {// It's chunked
                // HttpURLConnection already removes chunk framing from the body, so the header is
                // dropped to stop the client from expecting chunks; gzip is decoded only on this
                // path, and content-encoding is removed to match.
                exchange.getResponseHeaders().remove("transfer-encoding", true);
                if ("gzip".equalsIgnoreCase(citrix.javax.net.ssl.HttpsURLConnection.getContentEncoding(httpConn))) {
                    data = new GZIPInputStream(citrix.javax.net.ssl.HttpsURLConnection.getInputStream(httpConn));
                    exchange.getResponseHeaders().remove("content-encoding", true);
                    logger.debugMasked(TAG, "Using compressed stream...", null);
                } else {
                    data = citrix.javax.net.ssl.HttpsURLConnection.getInputStream(httpConn);
                    logger.debugMasked(TAG, "Using uncompressed stream...", null);
                }
            } else {// Not chunked
                data = citrix.javax.net.ssl.HttpsURLConnection.getInputStream(httpConn);
                logger.debugMasked(TAG, "Using regular stream...", null);
            }
        }

        String response = exchange.getStatusLine().getText() + "\r\n"
                + exchange.getResponseHeaders().format(true, false);

        // Put status line and headers in front of the body stream
        InputStream responseStream =
                new ByteArrayInputStream(response.getBytes(StandardCharsets.ISO_8859_1));

        // Status line and headers are read first, then the body; closing the sequence closes both
        // streams.
        return new SequenceInputStream(responseStream, data);
    }

    /**
     * Writes the request header to incoming {@link OutputStream} with relevant data to Web browser
     * or other client.
     *
     * @param out     output stream of the client, either socket based or secure
     * @param host    host address
     * @param port    port
     * @param _vpnMsg Status message of VPN(error or OK)
     * @param request request OK line
     * @throws IOException on any I/O errors
     */
    public static void writeRequestHeader(OutputStream out, String host, int port, String _vpnMsg, String request)
        throws IOException {
        StringBuilder response = new StringBuilder();

        // request OK
        response.append(request).append("\r\n");
        // host
        response.append("host").append(":").append(host).append((port > 0) ? ":" + port : "")
                .append("\r\n");
        // proxy agent
        response.append("Proxy-agent: Example Proxy/1.2").append("\r\n");
        // vpn message
        response.append("vpnmessage").append(":").append(_vpnMsg).append("\r\n\r\n");
        byte[] responseData = response.toString().getBytes();

        out.write(responseData);
        out.flush();
    }

      /**
   * Builds and sends response to a client that requested proxy authentication. This closes given
   * {@code client} socket once response send or if there were any exceptions thrown.
   *
   * @param client Client socket
   */
  public static void sendProxyAuthChallenge(final Socket client) {
    // The socket is closed on every path, even after a failed write; a null socket is only logged.
    logger.debugMasked(TAG, "Sending proxy authentication request to client...", null);
    if (client != null) {
      try {
        OutputStream out = citrix.java.net.Socket.getOutputStream(client);

        // Empty line ends the headers
        out.write(("HTTP/1.1 407 Proxy Authentication Required\r\n"
            + "Proxy-Authenticate: Basic realm=mitmProxy\r\n\r\n").getBytes());
        out.flush();
      } catch (IOException e) {
        logger.errorMasked(TAG, "Failed to send proxy authentication challenge response "
            + "to client: " + e.getMessage(), null);
      } finally {
        ProxyHelper.closeQuietly(client);
      }
    } else {
      logger.errorMasked(TAG, "Unexpected null socket.", null);
    }
  }

    public static boolean isChunked(HttpExchange exchange) {
        // A substring match, so "gzip, chunked" counts; only lowercase "chunked" matches, and
        // response headers must not be null.
        String chunkedPropertyValue = exchange.getResponseHeaders().get("transfer-encoding");

        return (chunkedPropertyValue != null && !chunkedPropertyValue.isEmpty()
                && chunkedPropertyValue.contains("chunked"));
    }

}
