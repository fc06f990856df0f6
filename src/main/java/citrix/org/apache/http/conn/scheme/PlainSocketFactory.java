package citrix.org.apache.http.conn.scheme;

/**
 * Static calls on {@link org.apache.http.conn.scheme.PlainSocketFactory}: each takes the receiver first and makes the same call on it.
 */
public final class PlainSocketFactory {
    private PlainSocketFactory() {
    }

    public static java.net.Socket connectSocket(org.apache.http.conn.scheme.PlainSocketFactory receiver, java.net.Socket arg0, java.lang.String arg1, int arg2, java.net.InetAddress arg3, int arg4, org.apache.http.params.HttpParams arg5) throws java.io.IOException, java.net.UnknownHostException, org.apache.http.conn.ConnectTimeoutException {
        return receiver.connectSocket(arg0, arg1, arg2, arg3, arg4, arg5);
    }

    public static org.apache.http.conn.scheme.PlainSocketFactory getSocketFactory() {
        return org.apache.http.conn.scheme.PlainSocketFactory.getSocketFactory();
    }
}
