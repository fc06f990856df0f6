package com.pelvaro.cck.jce;

/**
 * Common ground of the kit's cipher implementations; its class object is the lock that
 * serialises their instance numbering.
 */
public final class CommonCipher {

    private CommonCipher() {
    }
}
