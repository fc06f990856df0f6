package com.pelvaro.sdk.mamservices.exception;

import java.net.URL;

/**
 * A failure of a MAM server call. Unchecked: its callers throw it without declaring it. An
 * answer that asks for authentication carries the challenge header, the store URL and the URL of
 * the service that asked.
 */
public class MAMServicesException extends RuntimeException {

    public enum AsyncTaskStatus {
        StatusDeliveryServicesUnexpectedResponse,
        StatusMalformedUrlException,
        StatusErrorInvalidDiscoveryDocument,
        StatusErrorDeviceRegistrationTokenHashingFailed,
        StatusParserConfigurationException,
        StatusTransformerException,
        StatusAuthenticationRequired
    }

    private final AsyncTaskStatus status;
    private String authChallengeHeaderString;
    private URL storeUrl;
    private String serviceUrl;

    public MAMServicesException(Throwable cause) {
        super(cause);
        status = null;
    }

    public MAMServicesException(String message, Throwable cause) {
        super(message, cause);
        status = null;
    }

    public MAMServicesException(AsyncTaskStatus status) {
        super(status.name());
        this.status = status;
    }

    /** The server asked for authentication (HTTP 401 with a challenge). */
    public MAMServicesException(String authChallengeHeaderString, URL storeUrl, String serviceUrl) {
        super(AsyncTaskStatus.StatusAuthenticationRequired.name());
        this.status = AsyncTaskStatus.StatusAuthenticationRequired;
        this.authChallengeHeaderString = authChallengeHeaderString;
        this.storeUrl = storeUrl;
        this.serviceUrl = serviceUrl;
    }

    public AsyncTaskStatus getStatus() {
        return status;
    }

    public String getAuthChallengeHeaderString() {
        return authChallengeHeaderString;
    }

    public URL getStoreUrl() {
        return storeUrl;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }
}
