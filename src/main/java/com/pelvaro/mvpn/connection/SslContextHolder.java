package com.pelvaro.mvpn.connection;

import android.content.Context;

import com.pelvaro.mvpn.helper.MicroVPNTunnelHelper;
import com.pelvaro.mvpn.pinning.CertPinManager;
import com.pelvaro.mvpn.proxy2.MitmLogger;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The SSL context of the proxy's connections to the gateway, created once a proxy start (ProxyServer
 * resets it): from the provider first in line at that moment (the crypto kit's JSSE provider when
 * ProxyServer starts in FIPS mode), with the tunnel's trust managers, after which the gateway's key
 * is checked against the pins ({@link CertPinManager}) for the host it was reached at.
 */
public final class SslContextHolder {

    private static final String TAG = "MITMv2-SslContextHolder";

    private static SSLContext sslContext;

    private SslContextHolder() {
    }

    /** The context, created on first use; null if it cannot be created (logged). */
    public static synchronized SSLContext getSslContext(Context context) {
        if (sslContext == null) {
            try {
                SSLContext created = SSLContext.getInstance("TLS");
                created.init(null, new TrustManager[] {
                        new PinningTrustManager((X509TrustManager) MicroVPNTunnelHelper.getTrustManagers(context)[0])}, null);
                sslContext = created;
            } catch (Exception e) {
                MitmLogger.getInstance().errorMasked(TAG, "Cannot create the gateway SSL context: " + e, null);
            }
        }
        return sslContext;
    }

    /** Drops the context, so the next use creates a new one. */
    public static synchronized void reset() {
        sslContext = null;
    }

    /** The tunnel's trust, then the pins of the host the socket (or engine) reached. */
    private static final class PinningTrustManager extends X509ExtendedTrustManager {
        private final X509TrustManager trust;

        PinningTrustManager(X509TrustManager trust) {
            this.trust = trust;
        }

        private void check(X509Certificate[] chain, String authType, String host) throws CertificateException {
            trust.checkServerTrusted(chain, authType);
            CertPinManager.getInstance().validateServerKey(host, chain);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            check(chain, authType, ((SSLSocket) socket).getHandshakeSession().getPeerHost());
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            check(chain, authType, engine.getPeerHost());
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            trust.checkServerTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            trust.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            trust.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            trust.checkClientTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return trust.getAcceptedIssuers();
        }
    }
}
