package com.pelvaro.sdk.mamservices.model;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Makes the MAM server requests over OkHttp: a POST when the request has a body, else a GET,
 * with the device token and service token headers when set.
 */
public class NetworkServicesClient {

    private final OkHttpClient client;
    private final String userAgent;

    public NetworkServicesClient(OkHttpClient client, String userAgent) {
        this.client = client;
        this.userAgent = userAgent;
    }

    public Response getResponse(NetworkServicesRequest request) throws IOException {
        Request.Builder builder = new Request.Builder().url(request.getCompleteUrl());
        if (request.getRequestBody() != null) {
            builder.post(request.getRequestBody());
        }
        if (request.getDeviceToken() != null) {
            builder.header("X-Device-Token", request.getDeviceToken());
        }
        if (request.getAuthToken() != null) {
            builder.header("Authorization", "Bearer " + request.getAuthToken());
        }
        if (userAgent != null) {
            builder.header("User-Agent", userAgent);
        }
        return client.newCall(builder.build()).execute();
    }
}
