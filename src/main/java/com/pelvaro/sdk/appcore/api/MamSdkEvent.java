package com.pelvaro.sdk.appcore.api;

import android.os.Bundle;

/**
 * An event of the MAM SDK (e.g. policies refreshed, app locked), told to the registered
 * EventCallbacks.
 */
public class MamSdkEvent {

    /** Receives the SDK's events. */
    public interface EventCallback {
        void onEvent(MamSdkEvent event);
    }

    private final String name;
    private final Bundle data;

    public MamSdkEvent(String name, Bundle data) {
        this.name = name;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public Bundle getData() {
        return data;
    }
}
