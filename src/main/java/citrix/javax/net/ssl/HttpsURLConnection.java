/*
 * Gives static-method access to a platform HttpsURLConnection and adds no state of its own. The
 * calls follow the connection's own order. Method, output flag, streaming length, headers, socket
 * factory and hostname verifier are set first. Then connect, or any call that needs the response,
 * opens the link. The streams, code, message and headers are read after that, and disconnect ends
 * it.
 */
package citrix.javax.net.ssl;

/**
 * Static calls on {@link javax.net.ssl.HttpsURLConnection}: each takes the receiver first and makes the same call on it.
 */
public final class HttpsURLConnection {
    private HttpsURLConnection() {
    }

    /**
     * Adds a value alongside any already set for the same key, whereas setRequestProperty replaces
     * them; both throw IllegalStateException once connected.
     */
    public static void addRequestProperty(javax.net.ssl.HttpsURLConnection receiver, java.lang.String arg0, java.lang.String arg1) {
        receiver.addRequestProperty(arg0, arg1);
    }

    public static void connect(javax.net.ssl.HttpsURLConnection receiver) throws java.io.IOException {
        receiver.connect();
    }

    /**
     * Closing may let the underlying connection be dropped rather than kept for reuse.
     */
    public static void disconnect(javax.net.ssl.HttpsURLConnection receiver) {
        receiver.disconnect();
    }

    public static java.lang.String getContentEncoding(javax.net.ssl.HttpsURLConnection receiver) {
        return receiver.getContentEncoding();
    }

    /**
     * Null when there was no error response or the connection is not open; for a 404 or 500 reply
     * this, not getInputStream, gives the body.
     */
    public static java.io.InputStream getErrorStream(javax.net.ssl.HttpsURLConnection receiver) {
        return receiver.getErrorStream();
    }

    public static java.lang.String getHeaderField(javax.net.ssl.HttpsURLConnection receiver, java.lang.String arg0) {
        return receiver.getHeaderField(arg0);
    }

    public static java.util.Map<java.lang.String, java.util.List<java.lang.String>> getHeaderFields(javax.net.ssl.HttpsURLConnection receiver) {
        return receiver.getHeaderFields();
    }

    public static java.io.InputStream getInputStream(javax.net.ssl.HttpsURLConnection receiver) throws java.io.IOException {
        return receiver.getInputStream();
    }

    public static java.io.OutputStream getOutputStream(javax.net.ssl.HttpsURLConnection receiver) throws java.io.IOException {
        return receiver.getOutputStream();
    }

    public static java.lang.String getRequestMethod(javax.net.ssl.HttpsURLConnection receiver) {
        return receiver.getRequestMethod();
    }

    public static java.util.Map<java.lang.String, java.util.List<java.lang.String>> getRequestProperties(javax.net.ssl.HttpsURLConnection receiver) {
        return receiver.getRequestProperties();
    }

    public static java.lang.String getRequestProperty(javax.net.ssl.HttpsURLConnection receiver, java.lang.String arg0) {
        return receiver.getRequestProperty(arg0);
    }

    /**
     * Connects if needed and returns -1 when the reply is not valid HTTP.
     */
    public static int getResponseCode(javax.net.ssl.HttpsURLConnection receiver) throws java.io.IOException {
        return receiver.getResponseCode();
    }

    public static java.lang.String getResponseMessage(javax.net.ssl.HttpsURLConnection receiver) throws java.io.IOException {
        return receiver.getResponseMessage();
    }

    public static java.net.URL getURL(javax.net.ssl.HttpsURLConnection receiver) {
        return receiver.getURL();
    }

    public static void setDoInput(javax.net.ssl.HttpsURLConnection receiver, boolean arg0) {
        receiver.setDoInput(arg0);
    }

    public static void setDoOutput(javax.net.ssl.HttpsURLConnection receiver, boolean arg0) {
        receiver.setDoOutput(arg0);
    }

    /**
     * The body written must then be exactly that many bytes; a negative length throws
     * IllegalArgumentException.
     */
    public static void setFixedLengthStreamingMode(javax.net.ssl.HttpsURLConnection receiver, int arg0) {
        receiver.setFixedLengthStreamingMode(arg0);
    }

    /**
     * Takes effect only before connect; a null verifier throws IllegalArgumentException.
     */
    public static void setHostnameVerifier(javax.net.ssl.HttpsURLConnection receiver, javax.net.ssl.HostnameVerifier arg0) {
        receiver.setHostnameVerifier(arg0);
    }

    public static void setInstanceFollowRedirects(javax.net.ssl.HttpsURLConnection receiver, boolean arg0) {
        receiver.setInstanceFollowRedirects(arg0);
    }

    /**
     * Throws ProtocolException for a method HTTP does not allow, or once connected.
     */
    public static void setRequestMethod(javax.net.ssl.HttpsURLConnection receiver, java.lang.String arg0) throws java.net.ProtocolException {
        receiver.setRequestMethod(arg0);
    }

    public static void setRequestProperty(javax.net.ssl.HttpsURLConnection receiver, java.lang.String arg0, java.lang.String arg1) {
        receiver.setRequestProperty(arg0, arg1);
    }

    /**
     * Like the verifier, the factory must be set before connecting and must not be null.
     */
    public static void setSSLSocketFactory(javax.net.ssl.HttpsURLConnection receiver, javax.net.ssl.SSLSocketFactory arg0) {
        receiver.setSSLSocketFactory(arg0);
    }
}
