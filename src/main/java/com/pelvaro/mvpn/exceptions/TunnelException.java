package com.pelvaro.mvpn.exceptions;

/**
 * The secure channel to the gateway cannot be set up (e.g. no SSL context for the tunnel).
 */
public class TunnelException extends Exception {

    public TunnelException(String message) {
        super(message);
    }

    public TunnelException(String message, Throwable cause) {
        super(message, cause);
    }
}
