package com.pelvaro.sdk.mamservices.api;

/**
 * Result of an asynchronous MAM server call, and the progress of an enrollment.
 */
public interface MAMServicesCallback {

    void onComplete(MAMServicesResponse response);

    default void onProgressUpdate(EnrollmentProgress progress) {
    }
}
