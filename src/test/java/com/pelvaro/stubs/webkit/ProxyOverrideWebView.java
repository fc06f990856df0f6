package com.pelvaro.stubs.webkit;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN (Robolectric shadows, not part of the program) for a device WebView that supports the
 * proxy override, which Robolectric's WebView reports unsupported: WebViewFeature says so for
 * PROXY_OVERRIDE, and ProxyController keeps each override in turn in {@link #overrides} (the proxy
 * rule's address; null for a clear). Tests using it instrument the package "androidx.webkit".
 */
public final class ProxyOverrideWebView {

    public static final List<String> overrides = new CopyOnWriteArrayList<>();

    private ProxyOverrideWebView() {
    }

    @Implements(value = WebViewFeature.class, isInAndroidSdk = false)
    public static class Feature {
        @Implementation
        protected static boolean isFeatureSupported(String feature) {
            return WebViewFeature.PROXY_OVERRIDE.equals(feature);
        }
    }

    @Implements(value = ProxyController.class, isInAndroidSdk = false)
    public static class Controller {
        @Implementation
        protected static ProxyController getInstance() {
            return new ProxyController() {
                @Override
                public void setProxyOverride(ProxyConfig config, Executor executor, Runnable listener) {
                    overrides.add(config.getProxyRules().get(0).getUrl());
                    executor.execute(listener);
                }

                @Override
                public void clearProxyOverride(Executor executor, Runnable listener) {
                    overrides.add(null);
                    executor.execute(listener);
                }
            };
        }
    }
}
