package com.pelvaro.sdk.auth.api;

import com.google.gson.Gson;
import com.pelvaro.authmanagerlite.AMLKoinProvider;
import com.pelvaro.authmanagerlite.AmlTestHost;
import com.pelvaro.authmanagerlite.TestKeys;
import com.pelvaro.authmanagerlite.data.model.AuthChallenge;
import com.pelvaro.authmanagerlite.data.model.OAuthToken;
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse;
import com.pelvaro.authmanagerlite.data.model.SSOTokens;
import com.pelvaro.authmanagerlite.sso.TokenContentProvider;
import com.pelvaro.sdk.auth.model.AuthRequest;
import com.pelvaro.sdk.auth.model.AuthResult;
import com.pelvaro.stubs.store.StoreServer;
import com.pelvaro.stubs.store.TokenService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The auth SDK's token for a request, through AuthSDKImpl to the auth manager, against the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AuthSDKTest {
    private static StoreServer store;
    private static TokenService tokenService;
    private static AmlTestHost host;

    @Before
    public void setUp() throws Exception {
        if (store == null) {
            TestKeys.install();
            StoreServer.trustOnThisMachine();
            store = new StoreServer();
            tokenService = new TokenService(store);
            store.start();
            host = new AmlTestHost(tokenService.discoveryUrl());
        }
        TokenContentProvider provider = Robolectric.setupContentProvider(TokenContentProvider.class, "com.pelvaro.browser.tokenprovider");
        Shadows.shadowOf(provider).setCallingPackage("com.pelvaro.browser");
        AMLKoinProvider.INSTANCE.getKoin().setProperty(AMLKoinProvider.CLIENT_DEPENDENCY_PROPERTY, host);
    }

    /** A host that signed in before: an expired primary token and an OIDC refresh token. */
    private String signedInBefore(String refreshToken) {
        Gson gson = new Gson();
        AuthChallenge primary = new AuthChallenge(TokenService.PRIMARY_REALM, "", "0",
                store.url(TokenService.AUTHENTICATE_PATH), store.url(TokenService.REQUEST_TOKEN_PATH));
        RequestTokenResponse expired = new RequestTokenResponse(TokenService.PRIMARY_REALM, "2020-01-01T00:00:00.000Z",
                "2020-01-02T00:00:00.000Z", "1.00:00:00", "old-primary", 1000L, null, store.url(TokenService.DESTROY_TOKEN_PATH));
        OAuthToken oauth = new OAuthToken("old-access", 3600L, "Bearer", refreshToken, 1000L);
        return gson.toJson(new SSOTokens(primary.getAuthDomain(), "user1", store.storeUrl(), "User One",
                TokenService.PRIMARY_REALM, store.url(TokenService.REQUEST_TOKEN_PATH), gson.toJson(primary),
                gson.toJson(expired), "client1", "offline_access", gson.toJson(oauth)));
    }

    private AuthRequest request() {
        return AuthRequest.builder().endpointURL(store.url(TokenService.RESOURCE_PATH)).storeURLString(store.storeUrl())
                .userID("user1").requestType(AuthRequest.RequestType.GET).build();
    }

    @Test
    public void tokenSyncThenAsync_secondaryTokensFromTheStore() throws Exception {
        assertTrue(AuthSDK.setSSOTokens(signedInBefore(tokenService.issueRefreshToken())));
        AuthResult sync = Executors.newSingleThreadExecutor().submit(() -> AuthSDK.getTokenSync(request())).get(20, TimeUnit.SECONDS);
        assertEquals(AuthResult.AuthResultStatus.SUCCESS, sync.getStatus());
        assertTrue(tokenService.isDsTokenActive(sync.getToken().toString()));

        CompletableFuture<AuthResult> async = new CompletableFuture<>();
        AuthSDK.getTokenAsync(request(), async::complete);
        AuthResult result = async.get(20, TimeUnit.SECONDS);
        assertEquals(AuthResult.AuthResultStatus.SUCCESS, result.getStatus());
        assertTrue(tokenService.isDsTokenActive(result.getToken().toString()));
    }
}
