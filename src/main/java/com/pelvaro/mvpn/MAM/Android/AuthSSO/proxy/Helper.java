package com.pelvaro.mvpn.MAM.Android.AuthSSO.proxy;

import com.pelvaro.mvpn.proxy2.ProxyServer;

/**
 * The running local proxy as the tunnel state reports it.
 */
public final class Helper {

    private Helper() {
    }

    /** "127.0.0.1:port" of the running proxy, or null when it is stopped. */
    public static String getProxyId() {
        return isMitmServerStopped() ? null : "127.0.0.1:" + getProxyPort();
    }

    /** The proxy's port, or -1 when it is stopped. */
    public static int getProxyPort() {
        return ProxyServer.getPort();
    }

    public static boolean isMitmServerStopped() {
        return ProxyServer.isServerClosed();
    }
}
