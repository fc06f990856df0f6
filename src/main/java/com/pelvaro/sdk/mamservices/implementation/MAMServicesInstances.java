package com.pelvaro.sdk.mamservices.implementation;

import android.content.Context;

import com.pelvaro.sdk.mamservices.api.MAMServices;

/**
 * The process's MAMServices: made for a server on first use, or set by its client.
 */
public class MAMServicesInstances {

    private static MAMServices instance;

    public static synchronized MAMServices getInstance(Context context, String fqdn) {
        if (instance == null || (fqdn != null && !fqdn.isEmpty() && !fqdn.equals(instance.getServerFQDN()))) {
            instance = new MAMServicesImpl(context, fqdn);
        }
        return instance;
    }

    public static synchronized void setInstance(MAMServices services) {
        instance = services;
    }

    public static synchronized void discardInstance(Context context) {
        instance = null;
    }
}
