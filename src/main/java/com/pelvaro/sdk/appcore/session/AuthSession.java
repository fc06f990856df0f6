/*
 * Keeps the state of one gateway sign-in. Cookies come in through setCookies from Set-Cookie
 * headers and go out as a single Cookie header from getCookieHeader. The configuration, token and
 * flags are plain fields that the sign-in code sets and reads. No method is synchronized.
 */
package com.pelvaro.sdk.appcore.session;

import com.pelvaro.sdk.appcore.config.MvpnConfiguration;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * State of one gateway sign-in: the cookies the gateway set, the configuration it gave, and the
 * OAuth state. authState is -1 until an OAuth sign-in succeeded (then 1), after which no
 * credential sign-in is made.
 */
public class AuthSession {

    public static final int AUTH_STATE_NONE = -1;
    public static final int AUTH_STATE_OAUTH = 1;

    /**
     * LinkedHashMap keeps first-insertion order, so the header lists cookies in the order the
     * gateway first set them. A repeated name replaces the value but keeps its original place.
     */
    private final Map<String, String> cookies = new LinkedHashMap<String, String>();
    private final boolean oauthEnabled;
    private final boolean skipCredentials;
    private int authState = AUTH_STATE_NONE;
    private boolean sessionCookieObtained;
    private MvpnConfiguration configuration;
    private String oauthToken;

    public AuthSession(boolean oauthEnabled, boolean skipCredentials) {
        this.oauthEnabled = oauthEnabled;
        this.skipCredentials = skipCredentials;
    }

    public String getCookie(String name) {
        return cookies.get(name);
    }

    /** "name=value; name=value" of the cookies held, "" when none. */
    public String getCookieHeader() {
        StringBuilder header = new StringBuilder();
        for (Map.Entry<String, String> cookie : cookies.entrySet()) {
            // The separator goes only between pairs, so a=1 and b=2 give "a=1; b=2".
            if (header.length() > 0) {
                header.append("; ");
            }
            header.append(cookie.getKey()).append('=').append(cookie.getValue());
        }
        return header.toString();
    }

    /** Takes the name=value of each Set-Cookie header; null adds nothing. */
    public void setCookies(List<String> setCookieHeaders) {
        if (setCookieHeaders == null) {
            return;
        }
        for (String header : setCookieHeaders) {
            // Attributes after the first ';' are dropped, so "sid=x; Path=/; HttpOnly" keeps
            // "sid=x". split always returns at least one element, so index 0 always exists.
            String pair = header.split(";", 2)[0];
            int eq = pair.indexOf('=');
            // eq > 0 skips text with no '=' and names that are empty, such as "=x". The value
            // itself may be empty, as in "a=".
            if (eq > 0) {
                cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
    }

    public boolean isSessionCookieObtained() {
        return sessionCookieObtained;
    }

    public void setSessionCookieObtained(boolean obtained) {
        sessionCookieObtained = obtained;
    }

    public MvpnConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(MvpnConfiguration configuration) {
        this.configuration = configuration;
    }

    public int getAuthState() {
        return authState;
    }

    public boolean isOAuthEnabled() {
        return oauthEnabled;
    }

    public boolean shouldSkipCredentials() {
        return skipCredentials;
    }

    /**
     * This is the only place authState changes, and nothing sets it back to AUTH_STATE_NONE.
     */
    public void onOAuthLoginSucceeded() {
        authState = AUTH_STATE_OAUTH;
    }

    public String getOAuthToken() {
        return oauthToken;
    }

    public void setOAuthToken(String token) {
        oauthToken = token;
    }
}
