// Stand-in for the WebView renderer's store of the origins a user let use the location (under Robolectric
// GeolocationPermissions.getInstance() has no WebView provider and throws): one instance, allow() adds an origin,
// clearAll() empties the store. Tests name it in @Config(shadows = ...) and clear sAllowed afterwards.
package com.pelvaro.stubs.webkit;

import android.webkit.GeolocationPermissions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashSet;
import java.util.Set;

@Implements(GeolocationPermissions.class)
public class RendererGeolocationPermissions {
    public static final Set<String> sAllowed = new HashSet<>();
    private static GeolocationPermissions sInstance;

    @Implementation
    protected static GeolocationPermissions getInstance() {
        if (sInstance == null) {
            sInstance = new GeolocationPermissions();
        }
        return sInstance;
    }

    @Implementation
    protected void allow(String origin) {
        sAllowed.add(origin);
    }

    @Implementation
    protected void clearAll() {
        sAllowed.clear();
    }
}
