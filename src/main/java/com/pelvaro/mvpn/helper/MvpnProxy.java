package com.pelvaro.mvpn.helper;

/**
 * The local proxy as the app's clients see it: its id (the token they show it) and its port on
 * 127.0.0.1.
 */
public class MvpnProxy {

    private final String proxyId;
    private final int port;

    public MvpnProxy(String proxyId, int port) {
        this.proxyId = proxyId;
        this.port = port;
    }

    public String getProxyId() {
        return proxyId;
    }

    public int getPort() {
        return port;
    }
}
