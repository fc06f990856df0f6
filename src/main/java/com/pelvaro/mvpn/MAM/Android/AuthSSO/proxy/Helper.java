package com.pelvaro.mvpn.MAM.Android.AuthSSO.proxy;

import com.pelvaro.mvpn.proxy2.ProxyServer;

/**
 * The running local proxy as the tunnel state reports it.
 */
public final class Helper {

    private Helper() {
    }

    /**
     * The running proxy's id, or null when it is stopped. The id is the token its clients show it
     * (User-Agent suffix, or user and password of the "mitmProxy" realm).
     */
    public static String getProxyId() {
        return isMitmServerStopped() ? null : ProxyServer.getUserAgentSuffix();
    }

    /** The proxy's port, or -1 when it is stopped. */
    public static int getProxyPort() {
        return ProxyServer.getPort();
    }

    public static boolean isMitmServerStopped() {
        return ProxyServer.isServerClosed();
    }
}
