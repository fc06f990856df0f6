package com.pelvaro.mvpn.config;

import android.content.Context;

import com.pelvaro.mvpn.proxy2.ProxyServer;

/**
 * How clients in this app reach the local proxy.
 */
public final class ProxyConfig {

    private ProxyConfig() {
    }

    /** The port of the local proxy, or -1 when none is running. */
    public static int getProxyPort(Context context) {
        return ProxyServer.isServerClosed() ? -1 : ProxyServer.getPort();
    }

    /**
     * The token a client shows the proxy: appended to its User-Agent, or as user and password of
     * its Proxy-Authorization. It is the user-agent suffix the proxy was started with (null before).
     */
    public static String getClientToken(Context context) {
        return ProxyServer.getUserAgentSuffix();
    }
}
