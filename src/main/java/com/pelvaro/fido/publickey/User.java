package com.pelvaro.fido.publickey;

import java.util.Map;

/**
 * The user account of a WebAuthn request; the id holds one Integer per byte, as the page's JSON
 * gives it.
 */
public class User {
    private Map<String, Integer> id;
    private String name;
    private String displayName;

    public Map<String, Integer> getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }
}
