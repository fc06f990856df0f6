/*
 * Holds one allowed credential: its type string and its id as a string-to-integer map.
 */
package com.pelvaro.fido.publickey;

import java.util.Map;

public class AllowedCredentials {
    public Map<String, Integer> id;
    private String type;

    public Map<String, Integer> getId() {
        return id;
    }

    public String getType() {
        return type;
    }
}
