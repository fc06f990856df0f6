package com.pelvaro.authmanagerlite;

import com.google.gson.Gson;
import com.pelvaro.authmanagerlite.data.Result;
import com.pelvaro.authmanagerlite.data.model.AuthChallenge;
import com.pelvaro.authmanagerlite.data.model.OAuthToken;
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse;
import com.pelvaro.authmanagerlite.data.model.SSOTokens;
import com.pelvaro.authmanagerlite.data.model.RequestType;
import com.pelvaro.authmanagerlite.data.model.TokenRequestParams;
import com.pelvaro.authmanagerlite.sso.TokenContentProvider;
import com.pelvaro.sdk.auth.api.AuthSDK;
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

import com.pelvaro.authmanagerlite.data.model.StoreInfo;




import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TokenProviderServiceTest {
    // One store and one host for the process, as the auth manager's Koin lives as long as the process
    // (on a device too); each test's provider has a new database.
    private static StoreServer store;
    private static TokenService tokenService;
    private static AmlTestHost host;

    @Before
    public void setUp() throws Exception {
        if (store == null) {
            store = ProcessStore.store();
            tokenService = ProcessStore.tokenService();
            host = ProcessStore.host();
        }
        // Android creates the provider at the app's start; it starts the auth manager's Koin.
        // The platform names the caller of an in-app call as the app itself; Robolectric needs telling.
        TokenContentProvider provider = Robolectric.setupContentProvider(TokenContentProvider.class, "com.pelvaro.browser.tokenprovider");
        Shadows.shadowOf(provider).setCallingPackage("com.pelvaro.browser");
        AMLKoinProvider.INSTANCE.getKoin().setProperty(AMLKoinProvider.CLIENT_DEPENDENCY_PROPERTY, host);
    }

    /** What a host that signed in before exports: an expired primary token and an OIDC refresh token (or none). */
    private String signedInBefore(String refreshToken) {
        Gson gson = new Gson();
        AuthChallenge primary = new AuthChallenge(TokenService.PRIMARY_REALM, "", "0",
                store.url(TokenService.AUTHENTICATE_PATH), store.url(TokenService.REQUEST_TOKEN_PATH));
        RequestTokenResponse expired = new RequestTokenResponse(TokenService.PRIMARY_REALM, "2020-01-01T00:00:00.000Z",
                "2020-01-02T00:00:00.000Z", "1.00:00:00", "old-primary", 1000L, null, store.url(TokenService.DESTROY_TOKEN_PATH));
        OAuthToken oauth = new OAuthToken("old-access", 3600L, "Bearer", refreshToken, 1000L);
        return gson.toJson(new SSOTokens(primary.getAuthDomain(), "user1", store.storeUrl(), "User One",
                TokenService.PRIMARY_REALM, store.url(TokenService.REQUEST_TOKEN_PATH), gson.toJson(primary),
                gson.toJson(expired), "client1", "offline_access", refreshToken == null ? "" : gson.toJson(oauth)));
    }

    private RequestTokenResponse fetchResourceToken(String refresh) throws Exception {
        assertTrue(TokenProviderService.setSSOTokens(signedInBefore(refresh)));
        TokenRequestParams request = new TokenRequestParams(new URL(store.url(TokenService.RESOURCE_PATH)), store.storeUrl(), "user1");
        Result<RequestTokenResponse> result = offMain(() -> TokenProviderService.getTokenForRequestSync(request));
        assertTrue(String.valueOf(result), result instanceof Result.Success);
        return ((Result.Success<RequestTokenResponse>) result).getData();
    }

    private static <T> T offMain(Callable<T> call) throws Exception {
        return Executors.newSingleThreadExecutor().submit(call).get(20, TimeUnit.SECONDS);
    }

    @Test
    public void tokenForRequest_primaryByOidcRefresh_thenTokenForTheResource() throws Exception {
        String refresh = tokenService.issueRefreshToken();
        RequestTokenResponse token = fetchResourceToken(refresh);
        assertEquals(TokenService.STORE_REALM, token.getTokenForService());
        assertTrue(tokenService.isDsTokenActive(token.getToken()));
        // the imported refresh token was spent on the refresh grant
        assertFalse(tokenService.isRefreshTokenActive(refresh));
    }

    @Test
    public void tokenForRequestAsync_thenOffline_answersFromTheStoredToken() throws Exception {
        assertTrue(TokenProviderService.setSSOTokens(signedInBefore(tokenService.issueRefreshToken())));
        TokenRequestParams request = new TokenRequestParams(new URL(store.url(TokenService.RESOURCE_PATH)), store.storeUrl(), "user1");
        CompletableFuture<Result<RequestTokenResponse>> first = new CompletableFuture<>();
        TokenProviderService.getTokenForRequestAsync(request, first::complete);
        RequestTokenResponse online = ((Result.Success<RequestTokenResponse>) first.get(20, TimeUnit.SECONDS)).getData();
        int requests = tokenService.tokenRequests;
        CompletableFuture<Result<RequestTokenResponse>> answer = new CompletableFuture<>();
        TokenProviderService.getTokenForRequestOfflineAsync(request, answer::complete);
        Result<RequestTokenResponse> result = answer.get(20, TimeUnit.SECONDS);
        assertEquals(online.getToken(), ((Result.Success<RequestTokenResponse>) result).getData().getToken());
        assertEquals(requests, tokenService.tokenRequests);
    }

    @Test
    public void ssoTokens_exportHoldsWhatWasImported() throws Exception {
        String refresh = tokenService.issueRefreshToken();
        assertTrue(TokenProviderService.setSSOTokens(signedInBefore(refresh)));
        SSOTokens exported = new Gson().fromJson(TokenProviderService.getSSOTokens(store.storeUrl()), SSOTokens.class);
        assertEquals("user1", exported.getUserId());
        assertEquals(TokenService.PRIMARY_REALM, exported.getRealm());
        assertEquals(refresh, new Gson().fromJson(exported.getOauthToken(), OAuthToken.class).getRefreshToken());
        assertEquals("old-primary", new Gson().fromJson(exported.getPrimaryToken(), RequestTokenResponse.class).getToken());
    }

    @Test
    public void activeStore_setThenGetAndInfo() throws Exception {
        assertTrue(TokenProviderService.setSSOTokens(signedInBefore(tokenService.issueRefreshToken())));
        TokenProviderService.setActiveStoreUrl(store.storeUrl());
        long end = System.currentTimeMillis() + 10_000;
        while (!store.storeUrl().equals(TokenProviderService.getActiveStoreUrlSync()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(store.storeUrl(), TokenProviderService.getActiveStoreUrlSync());
        CompletableFuture<String> async = new CompletableFuture<>();
        TokenProviderService.getActiveStoreUrlAsync(async::complete);
        assertEquals(store.storeUrl(), async.get(20, TimeUnit.SECONDS));
        StoreInfo info = TokenProviderService.getActiveStoreInfo().blockingFirst();
        assertEquals("127.0.0.1", info.getAuthDomain());
        // the change is copied to the trusted apps by its job
        assertTrue(Jobs.pending(4) != null);
    }

    @Test
    public void authType_ofTheStore() throws Exception {
        String type = offMain(() -> TokenProviderService.getAuthTypeForStoreUrl(store.storeUrl()));
        assertEquals("CIPDSAUTH", type);
        assertTrue(TokenProviderService.isAuthTypeSupported(type));
        assertFalse(TokenProviderService.isAuthTypeSupported("UNDEFINED"));
    }

    @Test
    public void logout_destroysAndRevokesTokensAndClearsTheStore() throws Exception {
        RequestTokenResponse token = fetchResourceToken(tokenService.issueRefreshToken());
        SSOTokens before = new Gson().fromJson(TokenProviderService.getSSOTokens(store.storeUrl()), SSOTokens.class);
        String primary = new Gson().fromJson(before.getPrimaryToken(), RequestTokenResponse.class).getToken();
        String refresh = new Gson().fromJson(before.getOauthToken(), OAuthToken.class).getRefreshToken();
        assertTrue(tokenService.isDsTokenActive(primary) && tokenService.isRefreshTokenActive(refresh));

        TokenProviderService.logout(store.storeUrl());
        Jobs.run(Jobs.pending(1));

        assertFalse(tokenService.isDsTokenActive(primary));
        assertFalse(tokenService.isRefreshTokenActive(refresh));
        assertNull(TokenProviderService.getSSOTokens(store.storeUrl()));
        assertTrue(tokenService.isDsTokenActive(token.getToken()));
    }

    @Test
    public void offlineLogout_clearsTheStoreWithoutTheServer() throws Exception {
        RequestTokenResponse token = fetchResourceToken(tokenService.issueRefreshToken());
        TokenProviderService.offlineLogout(store.storeUrl());
        Jobs.run(Jobs.pending(2));
        assertNull(TokenProviderService.getSSOTokens(store.storeUrl()));
        assertTrue(tokenService.isDsTokenActive(token.getToken()));
    }

    @Test
    public void authDomainChangedAndCleanDatabase_removeTheStoredTokens() throws Exception {
        fetchResourceToken(tokenService.issueRefreshToken());
        TokenProviderService.onAuthDomainChanged("127.0.0.1");
        Jobs.run(Jobs.pending(3));
        assertNull(TokenProviderService.getSSOTokens(store.storeUrl()));

        fetchResourceToken(tokenService.issueRefreshToken());
        TokenProviderService.cleanDatabase();
        Jobs.run(Jobs.pending(4));
        assertNull(TokenProviderService.getSSOTokens(store.storeUrl()));
    }

    /** The caller hands the 401's challenge; its http service hint is asked for as https. */
    @Test
    public void tokenForRequestWithSanitizedChallenge_fromTheCallersHeader() throws Exception {
        assertTrue(TokenProviderService.setSSOTokens(signedInBefore(tokenService.issueRefreshToken())));
        String header = TokenService.SCHEME + " realm=\"" + TokenService.STORE_REALM + "\", reqtokentemplate=\"\", reason=\"0\", locations=\""
                + store.url(TokenService.REQUEST_TOKEN_PATH) + "\", serviceroot-hint=\"" + store.storeUrl().replace("https:", "http:") + "\"";
        TokenRequestParams request = new TokenRequestParams(new URL(store.url(TokenService.RESOURCE_PATH)), store.storeUrl(), "user1",
                true, false, header, RequestType.GET, null, null);
        Result<RequestTokenResponse> result = offMain(() -> TokenProviderService.getTokenForRequestWithSanitizedAuthChallengeSync(request));
        assertTrue(String.valueOf(result), result instanceof Result.Success);
        assertEquals(store.storeUrl(), tokenService.lastForServiceUrl);
    }

    /** The auth SDK's token for a request, sync and async, through AuthSDKImpl to this service (same store: one Koin per process). */
    @Test
    public void authSdkTokenSyncAndAsync_throughAuthSDKImpl() throws Exception {
        assertTrue(AuthSDK.setSSOTokens(signedInBefore(tokenService.issueRefreshToken())));
        AuthRequest request = AuthRequest.builder().endpointURL(store.url(TokenService.RESOURCE_PATH))
                .storeURLString(store.storeUrl()).userID("user1").requestType(AuthRequest.RequestType.GET).build();
        AuthResult sync = offMain(() -> AuthSDK.getTokenSync(request));
        assertEquals(AuthResult.AuthResultStatus.SUCCESS, sync.getStatus());
        assertTrue(tokenService.isDsTokenActive(sync.getToken().toString()));

        CompletableFuture<AuthResult> async = new CompletableFuture<>();
        AuthSDK.getTokenAsync(request, async::complete);
        AuthResult result = async.get(20, TimeUnit.SECONDS);
        assertEquals(AuthResult.AuthResultStatus.SUCCESS, result.getStatus());
        assertTrue(tokenService.isDsTokenActive(result.getToken().toString()));
    }
}
