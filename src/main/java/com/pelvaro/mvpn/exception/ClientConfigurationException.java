package com.pelvaro.mvpn.exception;

/**
 * The client side of the tunnel is not configured for the request (e.g. no proxy port).
 */
public class ClientConfigurationException extends MvpnException {

    public ClientConfigurationException(String message) {
        super(message);
    }

    public ClientConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
