/*
 * SSLException that carries the native SDK status code behind a failure, with checkStatus turning
 * any non-success status into a thrown exception.
 */
package com.pelvaro.cck.jsse.ssl;

import javax.net.ssl.SSLException;

public class CitrixSSLException extends SSLException {
    public static final int ALERT_CLOSE_NOTIFY_RECEIVED = 43;
    public static final int MESSAGE_INCOMPLETE = 20;
    public static final int SSL_STATUS_RENEGOTIATE = 1;
    public static final int SSL_STATUS_SUCCESS = 0;
    public static final int SSL_STATUS_UNABLE_TO_GET_ISSUER_CERT = 62;
    public static final int SSL_STATUS_UNABLE_TO_GET_ISSUER_CERT_LOCALLY = 61;

    /**
     * Zero when the exception is built from a message or cause alone, which equals
     * SSL_STATUS_SUCCESS.
     */
    private int relatedSslsdkStatus;

    public CitrixSSLException(String detailMessage) {
        super(detailMessage);
        relatedSslsdkStatus = 0;
    }

    public CitrixSSLException(String detailMessage, Throwable nested, int related) {
        super(detailMessage, nested);
        relatedSslsdkStatus = related;
    }

    public CitrixSSLException(Throwable nested) {
        super(nested);
        relatedSslsdkStatus = 0;
    }

    /**
     * For example, status 62 throws with no cause and getRelatedSslsdkStatus() returning 62, while
     * status 0 returns normally.
     */
    public static void checkStatus(int status) throws CitrixSSLException {
        if (status != SSL_STATUS_SUCCESS) {
            throw new CitrixSSLException("Status check failed (status "+status+")", null, status);
        }
    }

    public int getRelatedSslsdkStatus() {
        return relatedSslsdkStatus;
    }
}
