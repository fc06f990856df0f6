package com.pelvaro.sdk.appcore.model;

/**
 * How the micro-VPN carries the app's traffic: through the local proxy's Apache HTTP path, or the
 * platform's own stack.
 */
public enum VpnSdkMode {
    APACHE_HTTP,
    ANDROID_NATIVE
}
