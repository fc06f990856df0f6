package com.pelvaro.sdk.appcore.exception;

/**
 * A failure of the MAM SDK. Unchecked: its callers throw it without declaring it.
 */
public class MamSdkException extends RuntimeException {

    public MamSdkException(String message) {
        super(message);
    }

    public MamSdkException(Throwable cause) {
        super(cause);
    }
}
