/*
 * Adapts a plain X509TrustManager to the X509ExtendedTrustManager type by delegation, with one
 * wrapped manager set in the constructor receiving every check. The two-argument checks call it
 * directly. The socket and engine overloads test its runtime type on each call, then either
 * forward the extra argument or drop it. The wrapped reference is the only state kept.
 */
package com.pelvaro.cck.jsse.ssl;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/*
 * Wraps an X509TrustManager, so it can also be used where a socket or SSLEngine is passed.
 */
final class X509TrustManagerExtender extends X509ExtendedTrustManager {
    /**
     * The delegate for every trust decision; it is final, so a wrapper never switches managers
     * after construction.
     */
    private final X509TrustManager trustManager;

    /**
     * Package-private, so only code in this package can build the wrapper.
     */
    X509TrustManagerExtender(final X509TrustManager trustManager) {
        this.trustManager = trustManager;
    }

    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
        // Any CertificateException from the wrapped manager propagates unchanged, since the
        // wrapper adds no checks of its own.
        this.trustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
        this.trustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Returns a fresh zero-length array on every call, without asking the wrapped manager.
        return new X509Certificate[0];
    }

    /**
     * The socket and engine overloads pass the socket or engine on when the wrapped manager is an
     * X509ExtendedTrustManager, so its endpoint identification and algorithm constraints apply.
     * A plain X509TrustManager is given only the chain and auth type.
     */
    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType, final Socket socket) throws CertificateException {
        // The type test runs on each call, but the field is final, so a given wrapper always takes
        // the same branch in every overload.
        if (this.trustManager instanceof X509ExtendedTrustManager) {
            ((X509ExtendedTrustManager) this.trustManager).checkClientTrusted(chain, authType, socket);
        } else {
            this.trustManager.checkClientTrusted(chain, authType);
        }
    }

    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType, final SSLEngine engine) throws CertificateException {
        if (this.trustManager instanceof X509ExtendedTrustManager) {
            ((X509ExtendedTrustManager) this.trustManager).checkClientTrusted(chain, authType, engine);
        } else {
            this.trustManager.checkClientTrusted(chain, authType);
        }
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType, final Socket socket) throws CertificateException {
        // Server checks follow the same rule as client checks: the socket reaches only an extended
        // delegate.
        if (this.trustManager instanceof X509ExtendedTrustManager) {
            ((X509ExtendedTrustManager) this.trustManager).checkServerTrusted(chain, authType, socket);
        } else {
            this.trustManager.checkServerTrusted(chain, authType);
        }
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType, final SSLEngine engine) throws CertificateException {
        if (this.trustManager instanceof X509ExtendedTrustManager) {
            ((X509ExtendedTrustManager) this.trustManager).checkServerTrusted(chain, authType, engine);
        } else {
            this.trustManager.checkServerTrusted(chain, authType);
        }
    }

}
