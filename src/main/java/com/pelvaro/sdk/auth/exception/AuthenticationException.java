/*
 * Checked exception for a failed token request, built from a message, a cause or both.
 */
package com.pelvaro.sdk.auth.exception;

/**
 * Getting a token failed.
 */
public class AuthenticationException extends Exception {

    public AuthenticationException(String message) {
        super(message);
    }

    public AuthenticationException(Throwable cause) {
        super(cause);
    }

    public AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
