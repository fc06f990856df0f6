package com.pelvaro.sdk.auth.model;

/**
 * A resource token for the app's requests; its text is the token.
 */
public class SecondaryToken {

    private final String token;

    public SecondaryToken(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        return token;
    }
}
