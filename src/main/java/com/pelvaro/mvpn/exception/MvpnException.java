package com.pelvaro.mvpn.exception;

/**
 * Base of the micro-VPN SDK's checked exceptions.
 */
public class MvpnException extends Exception {

    public MvpnException(String message) {
        super(message);
    }

    public MvpnException(String message, Throwable cause) {
        super(message, cause);
    }
}
