package com.pelvaro.mvpn.connection;

import android.content.Context;

import com.pelvaro.mvpn.exceptions.TunnelException;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory of the proxy's connections to the gateway.
 */
public final class SocketFactoryProvider {

    private SocketFactoryProvider() {
    }

    /**
     * The factory of the gateway SSL context (see {@link SslContextHolder}).
     *
     * @throws TunnelException if there is no such context, or it gives no factory
     */
    public static SSLSocketFactory getSocketFactory(Context context, TunnelConfiguration tunnelConfiguration)
            throws TunnelException {
        SSLContext sslContext = SslContextHolder.getSslContext(context);
        if (sslContext == null) {
            throw new TunnelException("No SSL context for the gateway " + tunnelConfiguration.getAgHost());
        }
        try {
            return sslContext.getSocketFactory();
        } catch (IllegalStateException e) {
            throw new TunnelException("SSL context for the gateway is not usable", e);
        }
    }
}
