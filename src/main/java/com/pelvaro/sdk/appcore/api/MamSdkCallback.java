package com.pelvaro.sdk.appcore.api;

/**
 * Result of an asynchronous MAM SDK call.
 */
public interface MamSdkCallback {

    void onSuccess(MamSdkResults results);

    void onFailure(MamSdkResults results);
}
