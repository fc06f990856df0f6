package com.pelvaro.cck;

import com.pelvaro.cck.jsse.ssl.CCKConfig;
import com.pelvaro.cck.jsse.ssl.CitrixSSLSocketFactory;

import java.util.Locale;

/**
 * Process-wide switches of the crypto kit: trace output, FIPS mode and the compliance mode in force.
 */
public final class CCK {

    /** The compliance mode used when the caller of setupSSLSDK names none. */
    public static final CCKConfig.ComplianceMode DEFAULT_COMPLIANCE_MODE = CCKConfig.ComplianceMode.SSLSDK_OPEN;

    private static volatile boolean tracesEnabled = false;
    private static volatile boolean fipsMode = false;

    private CCK() {
    }

    public static boolean isDebugEnabled() {
        return tracesEnabled;
    }

    /** Turns the kit's debug traces on or off. */
    public static void enableTraces(boolean enable) {
        tracesEnabled = enable;
    }

    public static boolean isFIPSMode() {
        return fipsMode;
    }

    /** Switches FIPS mode in the Java layer and in the native library. */
    public static void setFIPSMode(boolean enable) {
        fipsMode = enable;
        nativeSetFIPSMode(enable ? 1 : 0);
    }

    /** The compliance mode of the last setupSSLSDK that reached the native init, or null. */
    public static CCKConfig.ComplianceMode getCurrentCompliance() {
        return CitrixSSLSocketFactory.getCurrentCompliance();
    }

    /** Dotted decimal form of the bytes, e.g. an IPv4 address {127,0,0,1} gives "127.0.0.1". */
    public static String prettyDecBytes(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append(String.format(Locale.US, "%d", bytes[i] & 0xFF));
        }
        return sb.toString();
    }

    private static native void nativeSetFIPSMode(int enabled);
}
