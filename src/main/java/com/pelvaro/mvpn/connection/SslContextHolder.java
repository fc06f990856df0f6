package com.pelvaro.mvpn.connection;

import android.content.Context;

import com.pelvaro.mvpn.helper.MicroVPNTunnelHelper;
import com.pelvaro.mvpn.proxy2.MitmLogger;

import javax.net.ssl.SSLContext;

/**
 * The SSL context of the proxy's connections to the gateway, created once: from the provider first
 * in line at that moment (the crypto kit's JSSE provider when ProxyServer starts in FIPS mode), with
 * the tunnel's trust managers.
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
                created.init(null, MicroVPNTunnelHelper.getTrustManagers(context), null);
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
}
