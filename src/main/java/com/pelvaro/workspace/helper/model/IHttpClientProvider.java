package com.pelvaro.workspace.helper.model;

import androidx.annotation.NonNull;

import okhttp3.OkHttpClient;

/**
 * A Java interface, so Kotlin callers read it as the property httpClient.
 */
public interface IHttpClientProvider {
    @NonNull
    OkHttpClient getHttpClient();
}
