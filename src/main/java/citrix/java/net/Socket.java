/*
 * Wraps construction and each socket operation as static calls on a java.net.Socket, with results
 * and exceptions as the socket gives them. The no-argument createObject gives an unconnected
 * socket that bind and connect then set up; the other createObject methods connect before
 * returning. Options such as timeouts and buffer sizes are applied to the socket passed in and
 * last for its life.
 */
package citrix.java.net;

/**
 * Static calls on {@link java.net.Socket}: each takes the receiver first and makes the same call on it.
 */
public final class Socket {
    private Socket() {
    }

    /**
     * Connects at once to the address and port and throws IOException if that fails.
     */
    public static java.net.Socket createObject(java.net.InetAddress arg0, int arg1) throws java.io.IOException {
        return new java.net.Socket(arg0, arg1);
    }

    /**
     * The last two arguments pick the local address and port; local port 0 lets the system choose
     * one.
     */
    public static java.net.Socket createObject(java.lang.String arg0, int arg1, java.net.InetAddress arg2, int arg3) throws java.io.IOException {
        return new java.net.Socket(arg0, arg1, arg2, arg3);
    }

    public static java.net.Socket createObject(java.net.InetAddress arg0, int arg1, java.net.InetAddress arg2, int arg3) throws java.io.IOException {
        return new java.net.Socket(arg0, arg1, arg2, arg3);
    }

    public static java.net.Socket createObject() {
        return new java.net.Socket();
    }

    /**
     * Resolves the host name first, so an unknown name throws UnknownHostException before any
     * connection is tried.
     */
    public static java.net.Socket createObject(java.lang.String arg0, int arg1) throws java.net.UnknownHostException, java.io.IOException {
        return new java.net.Socket(arg0, arg1);
    }

    public static void bind(java.net.Socket receiver, java.net.SocketAddress arg0) throws java.io.IOException {
        receiver.bind(arg0);
    }

    /**
     * Closing also closes the socket's input and output streams.
     */
    public static void close(java.net.Socket receiver) throws java.io.IOException {
        receiver.close();
    }

    public static void connect(java.net.Socket receiver, java.net.SocketAddress arg0) throws java.io.IOException {
        receiver.connect(arg0);
    }

    /**
     * Returns null unless the socket was made through a SocketChannel, and the createObject
     * methods here never make one.
     */
    public static java.nio.channels.SocketChannel getChannel(java.net.Socket receiver) {
        return receiver.getChannel();
    }

    public static java.net.InetAddress getInetAddress(java.net.Socket receiver) {
        return receiver.getInetAddress();
    }

    public static java.io.InputStream getInputStream(java.net.Socket receiver) throws java.io.IOException {
        return receiver.getInputStream();
    }

    public static boolean getKeepAlive(java.net.Socket receiver) throws java.net.SocketException {
        return receiver.getKeepAlive();
    }

    public static java.net.InetAddress getLocalAddress(java.net.Socket receiver) {
        return receiver.getLocalAddress();
    }

    /**
     * Returns -1 while the socket is not bound; getPort returns 0 while it is not connected.
     */
    public static int getLocalPort(java.net.Socket receiver) {
        return receiver.getLocalPort();
    }

    public static java.net.SocketAddress getLocalSocketAddress(java.net.Socket receiver) {
        return receiver.getLocalSocketAddress();
    }

    public static boolean getOOBInline(java.net.Socket receiver) throws java.net.SocketException {
        return receiver.getOOBInline();
    }

    public static java.io.OutputStream getOutputStream(java.net.Socket receiver) throws java.io.IOException {
        return receiver.getOutputStream();
    }

    public static int getPort(java.net.Socket receiver) {
        return receiver.getPort();
    }

    public static int getReceiveBufferSize(java.net.Socket receiver) throws java.net.SocketException {
        return receiver.getReceiveBufferSize();
    }

    public static java.net.SocketAddress getRemoteSocketAddress(java.net.Socket receiver) {
        return receiver.getRemoteSocketAddress();
    }

    public static boolean getReuseAddress(java.net.Socket receiver) throws java.net.SocketException {
        return receiver.getReuseAddress();
    }

    public static int getSendBufferSize(java.net.Socket receiver) throws java.net.SocketException {
        return receiver.getSendBufferSize();
    }

    /**
     * Returns -1 when lingering is off, otherwise the linger time in seconds.
     */
    public static int getSoLinger(java.net.Socket receiver) throws java.net.SocketException {
        return receiver.getSoLinger();
    }

    public static int getSoTimeout(java.net.Socket receiver) throws java.net.SocketException {
        return receiver.getSoTimeout();
    }

    public static boolean getTcpNoDelay(java.net.Socket receiver) throws java.net.SocketException {
        return receiver.getTcpNoDelay();
    }

    public static int getTrafficClass(java.net.Socket receiver) throws java.net.SocketException {
        return receiver.getTrafficClass();
    }

    public static boolean isBound(java.net.Socket receiver) {
        return receiver.isBound();
    }

    public static boolean isClosed(java.net.Socket receiver) {
        return receiver.isClosed();
    }

    /**
     * Stays true after close, since closing keeps the connection state; check isClosed as well.
     */
    public static boolean isConnected(java.net.Socket receiver) {
        return receiver.isConnected();
    }

    public static boolean isInputShutdown(java.net.Socket receiver) {
        return receiver.isInputShutdown();
    }

    public static boolean isOutputShutdown(java.net.Socket receiver) {
        return receiver.isOutputShutdown();
    }

    public static void setKeepAlive(java.net.Socket receiver, boolean arg0) throws java.net.SocketException {
        receiver.setKeepAlive(arg0);
    }

    public static void setOOBInline(java.net.Socket receiver, boolean arg0) throws java.net.SocketException {
        receiver.setOOBInline(arg0);
    }

    /**
     * The three ints are the relative weights of short connection time, low latency and high
     * bandwidth; (0, 1, 2) favours bandwidth most.
     */
    public static void setPerformancePreferences(java.net.Socket receiver, int arg0, int arg1, int arg2) {
        receiver.setPerformancePreferences(arg0, arg1, arg2);
    }

    /**
     * The size must be above 0; the platform treats it as a hint.
     */
    public static void setReceiveBufferSize(java.net.Socket receiver, int arg0) throws java.net.SocketException {
        receiver.setReceiveBufferSize(arg0);
    }

    public static void setReuseAddress(java.net.Socket receiver, boolean arg0) throws java.net.SocketException {
        receiver.setReuseAddress(arg0);
    }

    public static void setSendBufferSize(java.net.Socket receiver, int arg0) throws java.net.SocketException {
        receiver.setSendBufferSize(arg0);
    }

    /**
     * With the flag true the int is the linger time in seconds and must not be negative; with it
     * false the int is ignored.
     */
    public static void setSoLinger(java.net.Socket receiver, boolean arg0, int arg1) throws java.net.SocketException {
        receiver.setSoLinger(arg0, arg1);
    }

    /**
     * Milliseconds a read waits before SocketTimeoutException; 0 waits without limit.
     */
    public static void setSoTimeout(java.net.Socket receiver, int arg0) throws java.net.SocketException {
        receiver.setSoTimeout(arg0);
    }

    /**
     * True turns off Nagle's algorithm, so small writes are sent at once instead of being merged.
     */
    public static void setTcpNoDelay(java.net.Socket receiver, boolean arg0) throws java.net.SocketException {
        receiver.setTcpNoDelay(arg0);
    }

    /**
     * The value must lie between 0 and 255, or IllegalArgumentException is thrown.
     */
    public static void setTrafficClass(java.net.Socket receiver, int arg0) throws java.net.SocketException {
        receiver.setTrafficClass(arg0);
    }
}
