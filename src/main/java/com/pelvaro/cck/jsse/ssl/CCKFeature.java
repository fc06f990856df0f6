package com.pelvaro.cck.jsse.ssl;

/**
 * Optional features of the native library; the ordinal is the value the native side receives.
 */
public enum CCKFeature {
    FEATURE_RSA_KEYSIZE_1536,
    FEATURE_TLS13_IN_FIPS
}
