package com.pelvaro.workspace.helper.model;

import androidx.annotation.Nullable;

import okhttp3.CookieJar;
import okhttp3.OkHttpClient;

/**
 * What the client app lends the workspace helper; each may be null. A Java interface, so Kotlin
 * callers read the getters as properties.
 */
public interface IWHClientDependency {
    @Nullable
    OkHttpClient.Builder getOkHttpClientBuilder();

    @Nullable
    CookieJar getCookieJar();

    @Nullable
    String getUserAgent();
}
