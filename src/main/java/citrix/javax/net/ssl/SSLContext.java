package citrix.javax.net.ssl;

/**
 * Static calls on {@link javax.net.ssl.SSLContext}: each takes the receiver first and makes the same call on it.
 */
public final class SSLContext {
    private SSLContext() {
    }

    public static void init(javax.net.ssl.SSLContext receiver, javax.net.ssl.KeyManager[] arg0, javax.net.ssl.TrustManager[] arg1, java.security.SecureRandom arg2) throws java.security.KeyManagementException {
        receiver.init(arg0, arg1, arg2);
    }
}
