package com.pelvaro.sdk.appcore.model;

/**
 * Values of the management policies a tunnel configuration carries.
 */
public class PolicyHelper {

    /** How the app is managed. */
    public enum ManagementMode {
        Unmanaged,
        SDKApp
    }

    /** What network access the micro-VPN gives the app. */
    public enum MamSdkMvpnNetworkAccess {
        MvpnNetworkAccessUnrestricted,
        MvpnNetworkAccessTunneledWebSSO
    }
}
