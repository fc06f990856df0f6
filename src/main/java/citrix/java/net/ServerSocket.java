/*
 * Builds and drives a listening socket through static calls that return the platform's results
 * unchanged.
 */
package citrix.java.net;

/**
 * Static calls on {@link java.net.ServerSocket}: each takes the receiver first and makes the same call on it.
 */
public final class ServerSocket {
    private ServerSocket() {
    }

    /**
     * Arguments are port, backlog and bind address: port 0 picks a free port that getLocalPort
     * then reports, a backlog of 0 or less uses the default, and a null address listens on all
     * local addresses.
     */
    public static java.net.ServerSocket createObject(int arg0, int arg1, java.net.InetAddress arg2) throws java.io.IOException {
        return new java.net.ServerSocket(arg0, arg1, arg2);
    }

    public static java.net.Socket accept(java.net.ServerSocket receiver) throws java.io.IOException {
        return receiver.accept();
    }

    public static int getLocalPort(java.net.ServerSocket receiver) {
        return receiver.getLocalPort();
    }

    public static java.net.SocketAddress getLocalSocketAddress(java.net.ServerSocket receiver) {
        return receiver.getLocalSocketAddress();
    }

    public static boolean isClosed(java.net.ServerSocket receiver) {
        return receiver.isClosed();
    }

    public static void setReceiveBufferSize(java.net.ServerSocket receiver, int arg0) throws java.net.SocketException {
        receiver.setReceiveBufferSize(arg0);
    }
}
