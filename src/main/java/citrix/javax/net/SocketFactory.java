package citrix.javax.net;

/**
 * Static calls on {@link javax.net.SocketFactory}: each takes the receiver first and makes the same call on it.
 */
public final class SocketFactory {
    private SocketFactory() {
    }

    public static java.net.Socket createSocket(javax.net.SocketFactory receiver, java.lang.String arg0, int arg1) throws java.io.IOException, java.net.UnknownHostException {
        return receiver.createSocket(arg0, arg1);
    }
}
