package com.pelvaro.mvpn.exception;

/**
 * A tunnelled object was asked for before the tunnel was started.
 */
public class NetworkTunnelNotStartedException extends MvpnException {

    public NetworkTunnelNotStartedException(String message) {
        super(message);
    }
}
