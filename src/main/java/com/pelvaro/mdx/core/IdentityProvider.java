package com.pelvaro.mdx.core;

import android.content.Context;

/**
 * Identifies the device to the feature-flag service.
 */
public abstract class IdentityProvider {

    public abstract String getDeviceId(Context context);

    public abstract String getDeviceState();
}
