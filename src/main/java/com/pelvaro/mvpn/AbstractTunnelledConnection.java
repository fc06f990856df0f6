/*
 * Opens a connection of type T, sending it through a tunnel when the context allows it.
 * openConnection asks the initializer to tunnel, then blocks until canProceed() is true, and
 * finally picks the tunnelled connection, the plain one or null by tunnel state. The initializer's
 * callbacks wake a waiting thread through this object's monitor. Subclasses supply both kinds of
 * connection.
 */
package com.pelvaro.mvpn;

import android.content.Context;

import com.pelvaro.Log;

public abstract class AbstractTunnelledConnection<T> implements TunnelInitializer.Callback {

    /**
     * How long each wait lasts before canProceed() is checked again, so a missed notify delays a
     * caller by at most half a second.
     */
    private static final long TUNNEL_STATE_CHECK_MILLIS = 500;

    protected final TunnelInitializer mTunnelInitializer;
    protected final Context mContext;

    protected AbstractTunnelledConnection(final Context context, final TunnelInitializer tunnelInitializer) {

        this.mContext = context;
        // A default initializer gets this object as its callback, so its events call notifyAll
        // here; a supplied one may report to some other callback.
        this.mTunnelInitializer = (tunnelInitializer == null) ? new TunnelInitializer(context, this) : tunnelInitializer;
    }

    @Override
    public void onTunnelEstablished() {

        notifyTunnelStateChange("Tunnel is successfully established");
    }

    @Override
    public void onFailure() {

        notifyTunnelStateChange("Tunnel couldn't be established");
    }

    @Override
    public void onSessionExpired() {
        notifyTunnelStateChange("Session expired while establishing tunnel");

        ISessionExpiryHandler sessionExpiryHandler = SessionExpiryInitializer.getSessionExpiryHandler();
        if (sessionExpiryHandler != null) {
            // Nothing beyond the log happens when no expiry handler has been registered.
            sessionExpiryHandler.onSessionExpired(mTunnelInitializer, mContext);
        }
    }

    private void notifyTunnelStateChange(String msg) {

        synchronized (this) {
            // notifyAll needs the monitor held, and it wakes every thread blocked in
            // waitTillTunnelCreated so each one checks canProceed() again.
            notifyAll();
        }
        Log.d("MVPN-SecureApps", msg);
    }

    private void waitTillTunnelCreated() {

        synchronized (this) {
            try {
                // Blocks while canProceed() is false. A caller's own initializer reports to its own
                // callback, not to this object, so the state is also checked again every half second.
                boolean canProceed = mTunnelInitializer.canProceed();
                if (!canProceed) {
                    Log.d("MVPN-SecureApps", "TunnelledConnection.waitTillTunnelCreated(), canProceed() is false, waiting for the tunneled to get established");
                    // The loop re-checks after every wake, because a notify or timeout can come
                    // before the state has changed.
                    while (!mTunnelInitializer.canProceed()) {
                        wait(TUNNEL_STATE_CHECK_MILLIS);
                    }
                } else {
                    Log.d("MVPN-SecureApps", "TunnelledConnection.waitTillTunnelCreated(), canProceed() is true, calling tunnelUrlConnection()");
                }
            } catch (InterruptedException e) {
                Log.e("MVPN-SecureApps", "TunnelledConnection.waitTillTunnelCreated(), InterruptedException occurred!!");
                // Restores the interrupt flag; the method then returns without waiting further,
                // and openConnection goes on with whatever state the tunnel has.
                Thread.currentThread().interrupt();
            }
        }
    }

    public T openConnection() {

        // Start the tunnel if tunnelling is possible
        if (TunnelUtility.canTunnel(mContext)) {
            mTunnelInitializer.tunnel();
        }
        // If tunneling is not active just return the underlying connection
        if (!TunnelUtility.canTunnel(mContext)) {

            Log.d("MVPN-SecureApps", "TunnelledConnection.openConnection(), Opening connection, canTunnel : FALSE");
            return getUnTunnelledConnection();
        }

        Log.d("MVPN-SecureApps", "TunnelledConnection.openConnection(), Opening connection, canTunnel : TRUE");

        // Wait till tunneling setup is done
        waitTillTunnelCreated();

        Log.d("MVPN-SecureApps", "TunnelledConnection.openConnection(), Resumed openConnection(), canProceed : ");

        TunnelInitializer.TunnelState tunnelState = mTunnelInitializer.getTunnelState();
        if (tunnelState == TunnelInitializer.TunnelState.TUNNELLED) {
            return getTunnelledConnection();
        } else if (tunnelState == TunnelInitializer.TunnelState.NOT_REQUIRED) {
            return getUnTunnelledConnection();
        } else {
            // Any other tunnel state gives null, so callers must handle a null connection.
            return null;
        }
    }

    /**
     * Returns the connection to use once the tunnel is established.
     *
     * @return - the tunnelled connection
     */
    protected abstract T getTunnelledConnection();

    /**
     * Used when tunnelling isn't possible or the initializer reports NOT_REQUIRED.
     */
    protected abstract T getUnTunnelledConnection();

}
