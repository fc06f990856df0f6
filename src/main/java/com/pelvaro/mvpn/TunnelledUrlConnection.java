package com.pelvaro.mvpn;

import android.content.Context;

import com.pelvaro.Log;

import java.net.URL;
import java.net.URLConnection;

/**
 * Establishes the tunnel if required and opens the connection to given url,
 * returns a tunnelled UrlConnection instance.
 * <p>
 * Session expiry is passed to the ISessionExpiryHandler from SessionExpiryInitializer, if one is set.
 */
public class TunnelledUrlConnection extends AbstractTunnelledConnection<URLConnection> implements TunnelInitializer.Callback {
    private final URL mUrl;

    /**
     * It performs MVPN specific things internally and return connection for given url
     *
     * @param context Application context
     * @param url     Url for which connection needs to setup
     */
    public TunnelledUrlConnection(Context context, URL url) {
        // A null initializer makes the base class create a default one with this object as its
        // callback.
        super(context, null);
        mUrl = url;
        Log.d("MVPN-SecureApps", "TunnelledUrlConnection, Creating TunnelledUrlConnection");
    }

    /**
     * Uses a custom tunnel initializer which gets called on various events during tunnel setup.
     *
     * @param context           Application context
     * @param url               Url for which connection needs to setup
     * @param tunnelInitializer Custom tunnel initializer implementation.
     */
    public TunnelledUrlConnection(Context context, URL url, TunnelInitializer tunnelInitializer) {
        super(context, tunnelInitializer);
        mUrl = url;
    }

    @Override
    protected URLConnection getTunnelledConnection() {

        try {
            // A failure gives null, not an untunnelled connection.
            return TunnelUtility.tunnelUrlConnection(mContext, mUrl);
        } catch (Throwable e) {
            Log.d("MVPN-SecureApps", e.getLocalizedMessage(), e);
            return null;
        }
    }

    @Override
    protected URLConnection getUnTunnelledConnection() {
        try {
            // Errors are logged and give null. openConnection() can therefore return null even
            // when no tunnel is required.
            return citrix.java.net.URL.openConnection(mUrl);
        } catch (Throwable e) {
            Log.d("MVPN-SecureApps", e.getLocalizedMessage(), e);
            return null;
        }
    }
}
