// Stand-in for the crypto module's exception (the crypto module of the MAM SDK family is not in
// this tree).
package com.pelvaro.sdk.crypto.exception;

public class CryptoException extends Exception {
    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
