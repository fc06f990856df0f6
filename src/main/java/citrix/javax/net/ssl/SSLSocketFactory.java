package citrix.javax.net.ssl;

/**
 * Static calls on {@link javax.net.ssl.SSLSocketFactory}: each takes the receiver first and makes the same call on it.
 */
public final class SSLSocketFactory {
    private SSLSocketFactory() {
    }

    public static java.net.Socket createSocket(javax.net.ssl.SSLSocketFactory receiver) throws java.io.IOException {
        return receiver.createSocket();
    }

    public static java.net.Socket createSocket(javax.net.ssl.SSLSocketFactory receiver, java.net.Socket arg0, java.lang.String arg1, int arg2, boolean arg3) throws java.io.IOException {
        return receiver.createSocket(arg0, arg1, arg2, arg3);
    }
}
