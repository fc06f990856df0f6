package com.pelvaro.sdk.appcore.config;

/**
 * Where the gateway is (its base URL, a setting) and the bearer token for its OAuth sign-in.
 */
public class ConnectionSettings {

    private final String gatewayUrl;
    private final String bearerToken;

    public ConnectionSettings(String gatewayUrl, String bearerToken) {
        this.gatewayUrl = gatewayUrl;
        this.bearerToken = bearerToken;
    }

    public String getGatewayUrl() {
        return gatewayUrl;
    }

    public String getBearerToken() {
        return bearerToken;
    }
}
