package com.pelvaro.cck.core.util;

import java.util.ArrayList;

/**
 * String helpers of the crypto kit.
 */
public final class Strings {

    private Strings() {
    }

    /**
     * Splits at each separator and trims the parts; empty parts are dropped, e.g.
     * "TLSv1.2, TLSv1.3" gives {"TLSv1.2", "TLSv1.3"}.
     */
    public static String[] split(String input, char separator) {
        ArrayList<String> parts = new ArrayList<String>();
        int start = 0;
        while (start <= input.length()) {
            int end = input.indexOf(separator, start);
            if (end < 0) {
                end = input.length();
            }
            String part = input.substring(start, end).trim();
            if (!part.isEmpty()) {
                parts.add(part);
            }
            start = end + 1;
        }
        return parts.toArray(new String[0]);
    }
}
