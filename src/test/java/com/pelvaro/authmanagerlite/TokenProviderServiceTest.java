package com.pelvaro.authmanagerlite;

import android.app.Activity;
import android.app.job.JobInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.os.PersistableBundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsService;

import com.google.gson.Gson;
import com.pelvaro.authmanagerlite.common.AuthEvents;
import com.pelvaro.authmanagerlite.common.BuildUtils;
import com.pelvaro.authmanagerlite.common.EventBus;
import com.pelvaro.authmanagerlite.common.exceptions.LoginCancelledByUser;
import com.pelvaro.authmanagerlite.customtab.CCTabDSAuthLogoutActivity;
import com.pelvaro.authmanagerlite.customtab.CustomChromeTabLauncherActivity;
import com.pelvaro.authmanagerlite.customtab.OIDCRedirectActivity;
import com.pelvaro.authmanagerlite.customtab.TokenRedirectActivity;
import com.pelvaro.authmanagerlite.customtab.WebViewActivity;
import com.pelvaro.authmanagerlite.customtab.WebViewActivityLauncher;
import com.pelvaro.authmanagerlite.data.model.AuthType;
import com.pelvaro.browserview.ui.BrowserErrorView;
import com.pelvaro.authmanagerlite.data.Result;
import com.pelvaro.authmanagerlite.data.model.AuthChallenge;
import com.pelvaro.authmanagerlite.data.model.OAuthToken;
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse;
import com.pelvaro.authmanagerlite.data.model.SSOTokens;
import com.pelvaro.authmanagerlite.data.model.RequestType;
import com.pelvaro.authmanagerlite.data.model.TokenRequestParams;
import com.pelvaro.authmanagerlite.sso.CopyUserInfoToTrustedAppsService;
import com.pelvaro.authmanagerlite.sso.TokenContentProvider;
import com.pelvaro.browser.MobileBrowserApplication;
import com.pelvaro.sdk.mamservices.api.MAMServices;
import com.pelvaro.sdk.auth.api.AuthSDK;
import com.pelvaro.sdk.auth.model.AuthRequest;
import com.pelvaro.sdk.auth.model.AuthResult;
import com.pelvaro.stubs.mam.MamServerStandIn;
import com.pelvaro.stubs.store.StoreServer;
import com.pelvaro.stubs.store.TokenService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import com.pelvaro.authmanagerlite.data.model.StoreInfo;




import java.io.File;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * From the app's start (the manifest's application, in the browser's sandbox): the SDK hands the auth manager its
 * client dependency, whose OIDC client is the one the enrolment keeps, with the app's redirect address.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = MobileBrowserApplication.class, instrumentedPackages = "com.pelvaro.browser.app")
public class TokenProviderServiceTest {
    // One store for the process, as the auth manager's Koin lives as long as the process
    // (on a device too); each test's provider has a new database.
    private static StoreServer store;
    private static TokenService tokenService;
    /** The MAM server the app enrols at, whose accounts name the store's OIDC client. */
    private static MamServerStandIn mamServer;
    /** The auth manager's test app, in the code's debug list of trusted apps. */
    private static final String TRUSTED_APP = "com.pelvaro.authmanlitetestapp";
    /** A browser with custom tabs, installed in some tests. */
    private static final String TABS_BROWSER = "com.example.tabsbrowser";

    @Before
    public void setUp() throws Exception {
        if (store == null) {
            store = ProcessStore.store();
            tokenService = ProcessStore.tokenService();
            mamServer = new MamServerStandIn("enrolment-token", "com.pelvaro.browser");
        }
        // Android creates the provider at the app's start; it starts the auth manager's Koin.
        // The platform names the caller of an in-app call as the app itself; Robolectric needs telling.
        TokenContentProvider provider = Robolectric.setupContentProvider(TokenContentProvider.class, "com.pelvaro.browser.tokenprovider");
        Shadows.shadowOf(provider).setCallingPackage("com.pelvaro.browser");
        oidcClient(true);
    }

    /** The app enrols (again) at the MAM server, whose account document names the store's OIDC client, or a store without one. */
    private static void oidcClient(boolean named) {
        mamServer.useOidcClient(named ? "client1" : null, tokenService.discoveryUrl());
        MAMServices services = MAMServices.getInstance(RuntimeEnvironment.getApplication(), mamServer.getFqdn());
        services.unenroll(RuntimeEnvironment.getApplication(), "enrolment-token", services.getEnrollmentConfig().getDeviceId(), null);
        assertNull(services.enroll(RuntimeEnvironment.getApplication(), "enrolment-token", null, null).getMamServicesException());
        MAMServices.discardInstance(RuntimeEnvironment.getApplication());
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

    /**
     * The next activity the context started, waiting (up to 20 s) for the auth manager's thread to start it. The
     * auth manager keeps the process's first Application (its Koin lives as long as the process): what that one
     * started is recorded by its own instrumentation, not by the current test's.
     */
    private static Intent started(Context context, Class<?> type) throws InterruptedException {
        return started(context, type.getSimpleName(), intent -> intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName()));
    }

    /** The next activity started as a custom tab: a VIEW for the custom-tabs browser. */
    private static Intent startedTab(Context context) throws InterruptedException {
        return started(context, "custom tab", intent -> Intent.ACTION_VIEW.equals(intent.getAction()) && TABS_BROWSER.equals(intent.getPackage()));
    }

    private static Intent started(Context context, String name, Predicate<Intent> wanted) throws InterruptedException {
        Object thread = ReflectionHelpers.getField(((ContextWrapper) context.getApplicationContext()).getBaseContext(), "mMainThread");
        ShadowInstrumentation instrumentation = Shadow.extract(ReflectionHelpers.callInstanceMethod(thread, "getInstrumentation"));
        long end = System.currentTimeMillis() + 20_000;
        Intent intent = ReflectionHelpers.callInstanceMethod(instrumentation, "getNextStartedActivity");
        // (an earlier test's activity started by that Application is passed over)
        while ((intent == null || !wanted.test(intent)) && System.currentTimeMillis() < end) {
            if (intent == null) {
                Thread.sleep(20);
            }
            intent = ReflectionHelpers.callInstanceMethod(instrumentation, "getNextStartedActivity");
        }
        assertTrue("no " + name + " started", intent != null && wanted.test(intent));
        return intent;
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

    /**
     * No OIDC token stored or shared: the login runs with PKCE in the WebView fallback (no custom-tab browser
     * here), the redirect hands the code back, it is exchanged with its verifier, and the bearer gives the primary token.
     */
    @Test
    public void tokenForRequest_primaryByOidcLoginWithPkce_inTheWebViewFallback() throws Exception {
        assertTrue(TokenProviderService.setSSOTokens(signedInBefore(null)));
        Result<RequestTokenResponse> result = login(new AuthEvents.OidcCodeFetchFailure(new LoginCancelledByUser("test ended")), false);
        assertTrue(String.valueOf(result), result instanceof Result.Success);
        assertTrue(tokenService.isDsTokenActive(((Result.Success<RequestTokenResponse>) result).getData().getToken()));
    }

    /**
     * A store without an OIDC client: the primary token by the DS-Auth explicit-forms login (the store's one
     * choice) in the WebView fallback, its one-time id posted back with the session's cookie.
     */
    @Test
    public void tokenForRequest_primaryByExplicitFormsLogin_withoutOidcClient() throws Exception {
        assertTrue(TokenProviderService.setSSOTokens(signedInBefore(null)));
        oidcClient(false);
        try {
            Result<RequestTokenResponse> result = login(new AuthEvents.DsAuthTokenFetchFailure(new LoginCancelledByUser("test ended")), false);
            assertTrue(String.valueOf(result), result instanceof Result.Success);
            assertTrue(tokenService.isDsTokenActive(((Result.Success<RequestTokenResponse>) result).getData().getToken()));
        } finally {
            oidcClient(true);
        }
    }

    /**
     * No OIDC token stored or shared, a custom-tabs browser installed: the login runs in its custom tab; the
     * browser hands the redirect to the app's redirect activity, which hands the code back.
     */
    @Test
    public void tokenForRequest_primaryByOidcLoginWithPkce_inACustomTab() throws Exception {
        assertTrue(TokenProviderService.setSSOTokens(signedInBefore(null)));
        installCustomTabsBrowser();
        Result<RequestTokenResponse> result = login(new AuthEvents.OidcCodeFetchFailure(new LoginCancelledByUser("test ended")), true);
        assertTrue(String.valueOf(result), result instanceof Result.Success);
        assertTrue(tokenService.isDsTokenActive(((Result.Success<RequestTokenResponse>) result).getData().getToken()));
    }

    /**
     * After an explicit-forms login (in the custom tab), logout opens the token's web logoff page in the custom
     * tab; back from the tab the logout screen ends; the tokens are gone.
     */
    @Test
    public void logout_afterExplicitFormsLogin_opensTheWebLogoffPageInACustomTab() throws Exception {
        assertTrue(TokenProviderService.setSSOTokens(signedInBefore(null)));
        installCustomTabsBrowser();
        oidcClient(false);
        try {
            Result<RequestTokenResponse> result = login(new AuthEvents.DsAuthTokenFetchFailure(new LoginCancelledByUser("test ended")), true);
            assertTrue(String.valueOf(result), result instanceof Result.Success);
            SSOTokens signedIn = new Gson().fromJson(TokenProviderService.getSSOTokens(store.storeUrl()), SSOTokens.class);
            RequestTokenResponse primary = new Gson().fromJson(signedIn.getPrimaryToken(), RequestTokenResponse.class);
            assertTrue(tokenService.isDsTokenActive(primary.getToken()));

            TokenProviderService.logout(store.storeUrl());
            Jobs.run(Jobs.pending(1));
            ActivityController<CCTabDSAuthLogoutActivity> screen =
                    Robolectric.buildActivity(CCTabDSAuthLogoutActivity.class, started(amlContext(), CCTabDSAuthLogoutActivity.class)).setup();
            Intent tab = startedTab(screen.get());
            assertEquals(store.url(TokenService.WEB_LOGOFF_PATH), tab.getDataString());
            screen.pause();
            okhttp3.Response page = new OkHttpClient().newCall(new okhttp3.Request.Builder().url(tab.getDataString()).build()).execute();
            assertEquals(200, page.code());
            page.close();
            screen.resume();
            assertTrue(screen.get().isFinishing());
            screen.destroy();

            assertFalse(tokenService.isDsTokenActive(primary.getToken()));
            assertNull(TokenProviderService.getSSOTokens(store.storeUrl()));
        } finally {
            oidcClient(true);
        }
    }

    /** A custom-tabs browser as another app: its custom-tabs service and its activity for web addresses. */
    private static void installCustomTabsBrowser() {
        ShadowPackageManager packageManager = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName service = new ComponentName(TABS_BROWSER, TABS_BROWSER + ".TabsService");
        packageManager.addServiceIfNotPresent(service);
        packageManager.addIntentFilterForService(service, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        ComponentName browser = new ComponentName(TABS_BROWSER, TABS_BROWSER + ".Browser");
        packageManager.addActivityIfNotPresent(browser);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addDataScheme("http");
        view.addDataScheme("https");
        packageManager.addIntentFilterForActivity(browser, view);
    }

    /** The context the auth manager was started with (one per process): its activities are started from it. */
    private static Context amlContext() {
        return AMLKoinProvider.INSTANCE.getKoin().getRootScope().get(kotlin.jvm.JvmClassMappingKt.getKotlinClass(Context.class), null, null);
    }

    /**
     * A token for the resource, with the login the auth manager starts done as the user does it, in the WebView
     * fallback or in the custom tab: the store's sign-in page redirects to the app's redirect address, the
     * redirect activity hands it back to the launcher. A login left unfinished holds NwkTokenDataSourceImpl's lock
     * and a waiting thread: it is cancelled.
     */
    private Result<RequestTokenResponse> login(Object cancellation, boolean inCustomTab) throws Exception {
        TokenRequestParams request = new TokenRequestParams(new URL(store.url(TokenService.RESOURCE_PATH)), store.storeUrl(), "user1");
        Future<Result<RequestTokenResponse>> answer = Executors.newSingleThreadExecutor().submit(() -> TokenProviderService.getTokenForRequestSync(request));
        try {
            ActivityController<CustomChromeTabLauncherActivity> launcher =
                    Robolectric.buildActivity(CustomChromeTabLauncherActivity.class, started(amlContext(), CustomChromeTabLauncherActivity.class)).setup();
            Intent login = inCustomTab ? startedTab(launcher.get()) : started(launcher.get(), WebViewActivity.class);
            launcher.pause();
            ActivityController<WebViewActivity> screen = inCustomTab ? null : Robolectric.buildActivity(WebViewActivity.class, login).setup();
            // (a client of its own: the JVM's default TLS context may predate the trust of the store's certificate)
            okhttp3.Response page = new OkHttpClient.Builder().followRedirects(false).build().newCall(new okhttp3.Request.Builder()
                    .url(inCustomTab ? login.getDataString() : login.getStringExtra(WebViewActivity.EXTRA_URL)).build()).execute();
            assertEquals(302, page.code());
            page.close();
            if (inCustomTab) {
                // the browser opens the redirect address with the app that the package manager names for it
                Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(page.header("Location")));
                ActivityInfo handler = launcher.get().getPackageManager().resolveActivity(redirect, 0).activityInfo;
                redirect.setClassName(handler.packageName, handler.name);
                Robolectric.buildActivity(Class.forName(handler.name).asSubclass(Activity.class), redirect).setup();
            } else {
                assertTrue(screen.get().webViewClient.shouldOverrideUrlLoading(screen.get().webView, page.header("Location")));
                Robolectric.buildActivity(TokenRedirectActivity.class, started(screen.get(), TokenRedirectActivity.class)).setup();
            }
            launcher.newIntent(started(launcher.get(), CustomChromeTabLauncherActivity.class)).resume();
            Result<RequestTokenResponse> result = answer.get(20, TimeUnit.SECONDS);
            // the custom-tab helper (one per process) lets go of the launcher
            if (screen != null) {
                screen.destroy();
            }
            launcher.destroy();
            return result;
        } finally {
            if (!answer.isDone()) {
                EventBus.INSTANCE.publish(cancellation);
            }
        }
    }

    /**
     * A trusted app answers as a second provider: the auth manager's test app (the code's debug list of trusted
     * apps, switched on for this test), which got the primary token from the copy job. This app has lost its own
     * tokens: the primary token is found at the trusted app, no login is started.
     */
    @Test
    public void tokenForRequest_primaryFromATrustedApp() throws Exception {
        BuildUtils buildUtils = AMLKoinProvider.INSTANCE.getKoin().getRootScope().get(kotlin.jvm.JvmClassMappingKt.getKotlinClass(BuildUtils.class), null, null);
        ReflectionHelpers.setField(buildUtils, "debugTrustedApps", true);
        Future<Result<RequestTokenResponse>> answer = null;
        try {
            trustedApp();
            // signed in here, the primary token is copied to the trusted apps by its job
            fetchResourceToken(tokenService.issueRefreshToken());
            Jobs.run(Jobs.pending(1));
            SSOTokens signedIn = new Gson().fromJson(TokenProviderService.getSSOTokens(store.storeUrl()), SSOTokens.class);
            String primary = new Gson().fromJson(signedIn.getPrimaryToken(), RequestTokenResponse.class).getToken();
            // then this app's own rows are gone (its OIDC token too) but for the user and an expired primary token
            RuntimeEnvironment.getApplication().getContentResolver().delete(TokenContentProvider.LOGOUT_URI, null, new String[] {store.storeUrl()});
            assertTrue(TokenProviderService.setSSOTokens(signedInBefore(null)));

            TokenRequestParams request = new TokenRequestParams(new URL(store.url(TokenService.RESOURCE_PATH)), store.storeUrl(), "user1");
            answer = Executors.newSingleThreadExecutor().submit(() -> TokenProviderService.getTokenForRequestSync(request));
            Result<RequestTokenResponse> result = answer.get(20, TimeUnit.SECONDS);
            assertTrue(String.valueOf(result), result instanceof Result.Success);
            assertTrue(tokenService.isDsTokenActive(((Result.Success<RequestTokenResponse>) result).getData().getToken()));
            SSOTokens now = new Gson().fromJson(TokenProviderService.getSSOTokens(store.storeUrl()), SSOTokens.class);
            assertEquals(primary, new Gson().fromJson(now.getPrimaryToken(), RequestTokenResponse.class).getToken());
        } finally {
            ReflectionHelpers.setField(buildUtils, "debugTrustedApps", false);
            ownUrisOnly();
            if (answer != null && !answer.isDone()) {
                EventBus.INSTANCE.publish(new AuthEvents.OidcCodeFetchFailure(new LoginCancelledByUser("test ended")));
            }
        }
    }

    /**
     * The user info copy job posts the user's row (toUserDisplayValues' layout) to the trusted app with its store and
     * active flags; this app, with no active store of its own, finds the store at the trusted app.
     */
    @Test
    public void activeStore_fromTheUserInfoCopiedToATrustedApp() throws Exception {
        BuildUtils buildUtils = AMLKoinProvider.INSTANCE.getKoin().getRootScope().get(kotlin.jvm.JvmClassMappingKt.getKotlinClass(BuildUtils.class), null, null);
        ReflectionHelpers.setField(buildUtils, "debugTrustedApps", true);
        try {
            trustedApp();
            PersistableBundle extras = new PersistableBundle();
            extras.putStringArray("token_key", new String[] {"user1", store.storeUrl(), "User One", "127.0.0.1", "", "1", "1", null, null, null});
            Jobs.run(new JobInfo.Builder(5, new ComponentName(RuntimeEnvironment.getApplication(), CopyUserInfoToTrustedAppsService.class))
                    .setExtras(extras).setOverrideDeadline(0).build());

            assertEquals(store.storeUrl(), TokenProviderService.getActiveStoreUrlSync());
        } finally {
            ReflectionHelpers.setField(buildUtils, "debugTrustedApps", false);
            ownUrisOnly();
        }
    }

    /** The provider's URIs and matcher are the process's: this app's only again. */
    private static void ownUrisOnly() {
        ReflectionHelpers.setStaticField(TokenContentProvider.class, "uriMatcher", new UriMatcher(UriMatcher.NO_MATCH));
        TokenContentProvider.Companion.setAreUrisInitialized(false);
        TokenContentProvider.Companion.initUris(RuntimeEnvironment.getApplication().getPackageName());
    }

    /**
     * The trusted app's provider, as Android starts it in that app: its package, its database, its authority.
     * The provider keeps its URIs and matcher in statics (one app per process on a device): it adds its
     * authority to them, then this app's URIs are set again.
     */
    private static void trustedApp() {
        Context app = RuntimeEnvironment.getApplication();
        Context trustedApp = new ContextWrapper(app) {
            @Override public String getPackageName() { return TRUSTED_APP; }
            @Override public Context getApplicationContext() { return this; }
            @Override public File getDatabasePath(String name) { return super.getDatabasePath(TRUSTED_APP + "." + name); }
        };
        ProviderInfo info = new ProviderInfo();
        info.authority = TRUSTED_APP + ".tokenprovider";
        info.packageName = TRUSTED_APP;
        info.name = TokenContentProvider.class.getName();
        info.exported = true;
        TokenContentProvider provider = new TokenContentProvider();
        TokenContentProvider.Companion.setAreUrisInitialized(false);
        provider.attachInfo(trustedApp, info);
        ShadowContentResolver.registerProviderInternal(info.authority, provider);
        Shadows.shadowOf(provider).setCallingPackage(app.getPackageName());
        TokenContentProvider.Companion.setAreUrisInitialized(false);
        TokenContentProvider.Companion.initUris(app.getPackageName());
    }

    /** The WebView login screen: address, padlock, progress, the error view and its retry, a certificate error, the close button. */
    @Test
    public void loginScreen_showsAddressPadlockProgressAndErrorWithRetry_closes() throws Exception {
        String page = store.url(TokenService.AUTHORIZE_PATH);
        new WebViewActivityLauncher().openInWebView(RuntimeEnvironment.getApplication(), Uri.parse(page), AuthType.OAUTH, store.storeUrl());
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class,
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        WebViewActivity screen = controller.get();
        WebView webView = screen.webView;
        TextView address = screen.findViewById(com.pelvaro.browserview.R.id.url);
        ImageView padlock = screen.findViewById(com.pelvaro.browserview.R.id.padlock);
        View progress = screen.findViewById(com.pelvaro.browserview.R.id.progress_bar_layout);
        BrowserErrorView errorView = screen.findViewById(com.pelvaro.browserview.R.id.errorView);
        assertEquals(page, address.getText().toString());

        // the page loads, as the WebView reports it to the clients the screen set
        Shadows.shadowOf(webView).getWebViewClient().onPageStarted(webView, page, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        Shadows.shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(40, ((ProgressBar) screen.findViewById(com.pelvaro.browserview.R.id.progress_horizontal)).getProgress());
        Shadows.shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        Shadows.shadowOf(webView).getWebViewClient().onPageFinished(webView, page);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(com.pelvaro.browserview.R.drawable.ic_svg_secure, Shadows.shadowOf(padlock.getDrawable()).getCreatedFromResId());
        String plain = page.replace("https:", "http:");
        Shadows.shadowOf(webView).getWebViewClient().onPageStarted(webView, plain, null);
        Shadows.shadowOf(webView).getWebViewClient().onPageFinished(webView, plain);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(plain, address.getText().toString());
        assertEquals(com.pelvaro.browserview.R.drawable.ic_svg_not_secure, Shadows.shadowOf(padlock.getDrawable()).getCreatedFromResId());

        // the page fails without a connection: the error view with its retry replaces it; retry goes back to it
        Shadows.shadowOf(webView).getWebViewClient().onReceivedError(webView, request(plain), new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "net::ERR_INTERNET_DISCONNECTED"; }
        });
        assertEquals(View.VISIBLE, errorView.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        // in the page's place: all of the page area
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        View content = screen.findViewById(com.pelvaro.browserview.R.id.contentLayout);
        assertTrue(content.getHeight() > 0);
        assertEquals(content.getTop(), errorView.getTop());
        assertEquals(content.getHeight(), errorView.getHeight());
        assertEquals(plain, address.getText().toString());
        View retry = errorView.findViewById(com.pelvaro.browserview.R.id.error_view_retry_button);
        assertEquals(View.VISIBLE, retry.getVisibility());
        retry.performClick();
        assertEquals(View.GONE, errorView.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());

        // a page whose certificate is not trusted does not load
        boolean[] proceededCancelled = new boolean[2];
        Shadows.shadowOf(webView).getWebViewClient().onReceivedSslError(webView, new SslErrorHandler() {
            @Override public void proceed() { proceededCancelled[0] = true; }
            @Override public void cancel() { proceededCancelled[1] = true; }
        }, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("CN=other", "CN=other", new Date(0), new Date()), page));
        assertFalse(proceededCancelled[0]);
        assertTrue(proceededCancelled[1]);

        screen.findViewById(com.pelvaro.browserview.R.id.close_button).performClick();
        assertTrue(screen.isFinishing());
        controller.destroy();
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public java.util.Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        };
    }
}
