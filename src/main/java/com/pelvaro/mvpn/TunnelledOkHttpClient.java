package com.pelvaro.mvpn;

import android.content.Context;

import com.pelvaro.Log;
import com.pelvaro.mvpn.api.MicroVPNSDK;

import okhttp3.OkHttpClient;

/**
 * Establishes the tunnel if required and returns the configured OkHttpClient object.
 * Call it with a valid OkHttpClient object.
 * <p>
 * Exceptions thrown while enabling the client for the tunnel are caught and logged; null is returned then.
 * Caller is responsible for handling the network outage or any other error case.
 */
public class TunnelledOkHttpClient extends AbstractTunnelledConnection<OkHttpClient> {

    private OkHttpClient mClient;

    /**
     * Enables Citrix Microvpn for given client.
     *
     * @param context  Application context
     * @param client   ready to use OkHttpClient
     */
    public TunnelledOkHttpClient(Context context, OkHttpClient client) {
        // A null initializer makes the base class create a default one with this object as its
        // callback.
        super(context, null);
        mClient = client;
    }

    /**
     * Enables Citrix Microvpn for given client using a custom tunnel initializer.
     *
     * @param context         Application context
     * @param client         ready to use OkHttpClient
     * @param tunnelInitializer Custom tunnel initializer implementation.
     */
    public TunnelledOkHttpClient(Context context, OkHttpClient client, TunnelInitializer tunnelInitializer) {
        super(context, tunnelInitializer);
        this.mClient = client;
    }

    @Override
    protected OkHttpClient getTunnelledConnection() {
        try {
            // Any Throwable, including a failed cast, gives null rather than the plain client. A
            // tunnelling failure therefore never falls back to an untunnelled client.
            return (OkHttpClient) MicroVPNSDK.enableOkHttpClientObjectForNetworkTunnel(mContext, mClient);
        } catch (Throwable e) {
            Log.d("MVPN-SecureApps", e.getLocalizedMessage(), e);
            return null;
        }
    }

    @Override
    protected OkHttpClient getUnTunnelledConnection() {
        // Returns the same client instance given to the constructor.
        return mClient;
    }
}
