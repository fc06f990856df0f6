package com.pelvaro.sdk.appcore.session;

import android.os.Build;

/**
 * What the gateway is told of this client: platform, OS release and device model.
 */
public class ClientInfo {

    private final String info;

    private ClientInfo(String info) {
        this.info = info;
    }

    public static ClientInfo getInfo() {
        return new ClientInfo("Android;" + Build.VERSION.RELEASE + ";" + Build.MODEL);
    }

    @Override
    public String toString() {
        return info;
    }
}
