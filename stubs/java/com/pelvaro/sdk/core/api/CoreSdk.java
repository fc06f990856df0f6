// Stand-in for the core module of the MAM SDK family, which is not in this tree: only the member
// this project calls (the module's version, sent with analytics).
package com.pelvaro.sdk.core.api;

public final class CoreSdk {

    private static final String VERSION = "25.1.0";

    private CoreSdk() {
    }

    public static String getVersionInfo() {
        return VERSION;
    }
}
