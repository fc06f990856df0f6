package com.pelvaro.authmanagerlite;

import com.pelvaro.authmanagerlite.data.model.OIDCConfiguration;
import com.pelvaro.authmanagerlite.network.contracts.IHttpAMLCookieJarProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;

/** The host app's side of the auth manager in the tests: an OIDC client registered at the stand-in. */
public class AmlTestHost implements IAMLClientDependency {
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    public final List<String> loggedOut = Collections.synchronizedList(new ArrayList<>());
    private final String discoveryUrl;
    /** A store without an OIDC client (its sign-in is explicit forms only). */
    public volatile boolean withoutOidcClient;

    public AmlTestHost(String discoveryUrl) {
        this.discoveryUrl = discoveryUrl;
    }

    @Override public void onEvent(String event) { events.add(event); }

    @Override public OIDCConfiguration getOIDCConfiguration(String authDomain) {
        return withoutOidcClient ? null : new OIDCConfiguration("client1", "com.pelvaro.browser.oidc:/callback", discoveryUrl,
                "offline_access", false, false, null);
    }

    @Override public String getUserAgent() { return null; }
    @Override public OkHttpClient.Builder getOkHttpClientBuilder() { return null; }
    @Override public IHttpAMLCookieJarProvider getOkHttpCookieJarProvider() { return null; }
    @Override public void onLoggedOut(String storeUrl) { loggedOut.add(storeUrl); }
    @Override public boolean leverageWebViewForAuthLogin() { return false; }
}
