/*
 * Gives static-method access to a platform SSLSocket and adds no state of its own. A socket may be
 * bound, connected, given a read timeout and handshaken before its streams are used, and closing
 * it ends it.
 */
package citrix.javax.net.ssl;

/**
 * Static calls on {@link javax.net.ssl.SSLSocket}: each takes the receiver first and makes the same call on it.
 */
public final class SSLSocket {
    private SSLSocket() {
    }

    public static void bind(javax.net.ssl.SSLSocket receiver, java.net.SocketAddress arg0) throws java.io.IOException {
        receiver.bind(arg0);
    }

    public static void close(javax.net.ssl.SSLSocket receiver) throws java.io.IOException {
        receiver.close();
    }

    /**
     * A timeout of 0 waits without limit; a timeout that runs out throws SocketTimeoutException.
     */
    public static void connect(javax.net.ssl.SSLSocket receiver, java.net.SocketAddress arg0, int arg1) throws java.io.IOException {
        receiver.connect(arg0, arg1);
    }

    public static void connect(javax.net.ssl.SSLSocket receiver, java.net.SocketAddress arg0) throws java.io.IOException {
        receiver.connect(arg0);
    }

    public static java.net.InetAddress getInetAddress(javax.net.ssl.SSLSocket receiver) {
        return receiver.getInetAddress();
    }

    public static java.io.InputStream getInputStream(javax.net.ssl.SSLSocket receiver) throws java.io.IOException {
        return receiver.getInputStream();
    }

    public static java.io.OutputStream getOutputStream(javax.net.ssl.SSLSocket receiver) throws java.io.IOException {
        return receiver.getOutputStream();
    }

    /**
     * Returns 0 while the socket is not connected.
     */
    public static int getPort(javax.net.ssl.SSLSocket receiver) {
        return receiver.getPort();
    }

    /**
     * Stays true after close once the socket had connected, so it does not tell whether the socket
     * is still open.
     */
    public static boolean isConnected(javax.net.ssl.SSLSocket receiver) {
        return receiver.isConnected();
    }

    public static void setSoTimeout(javax.net.ssl.SSLSocket receiver, int arg0) throws java.net.SocketException {
        receiver.setSoTimeout(arg0);
    }

    /**
     * Without this call the handshake runs at the first read or write on the streams.
     */
    public static void startHandshake(javax.net.ssl.SSLSocket receiver) throws java.io.IOException {
        receiver.startHandshake();
    }
}
