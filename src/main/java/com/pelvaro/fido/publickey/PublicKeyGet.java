/*
 * Holds the options of a credential get request: allowed credentials, challenge, rp id, timeout
 * and user. Utils reads the public challenge map and the rp id from it to build client data for a
 * get.
 */
package com.pelvaro.fido.publickey;

import java.util.Map;

public class PublicKeyGet {
    private AllowedCredentials[] allowCredentials;
    public Map<String, Integer> challenge;
    private String rpId;
    private long timeout;
    private User user;

    public PublicKeyGet() {
    }

    public AllowedCredentials[] getAllowCredentials() {
        return allowCredentials;
    }

    public String getRpId() {
        return rpId;
    }

    public User getUser() {
        return user;
    }

    public Map<String, Integer> getChallenge() {
        return challenge;
    }

    public long getTimeout() {
        return timeout;
    }
}
