package com.pelvaro.sdk.auth.model;

import com.pelvaro.authmanagerlite.data.model.TokenRequestParams;

import java.net.MalformedURLException;
import java.net.URL;

import lombok.Builder;

/**
 * A request the app wants a token for: the resource (endpoint) URL, its store, the challenge
 * header the server answered with, the HTTP method, the user, and whether a sign-in may be shown.
 */
@Builder
public class AuthRequest {

    public enum RequestType { HEAD, GET, POST, PUT, DELETE, OPTIONS, PATCH }

    private final String authChallengeHeaderString;
    private final String storeURLString;
    private final String endpointURL;
    private final RequestType requestType;
    private final String userID;
    private final boolean showAuthPrompt;

    /** The auth manager's form of the request. */
    public TokenRequestParams getTokenRequestParams() throws MalformedURLException {
        return new TokenRequestParams(new URL(endpointURL), storeURLString, userID == null ? "" : userID, showAuthPrompt,
                false, authChallengeHeaderString,
                com.pelvaro.authmanagerlite.data.model.RequestType.valueOf((requestType == null ? RequestType.GET : requestType).name()));
    }

    @Override
    public String toString() {
        return "AuthRequest: " + requestType + " " + endpointURL + " store=" + storeURLString;
    }
}
