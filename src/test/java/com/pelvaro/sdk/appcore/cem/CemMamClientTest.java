package com.pelvaro.sdk.appcore.cem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.google.gson.Gson;
import com.pelvaro.authmanagerlite.AMLKoinProvider;
import com.pelvaro.mvpn.SignedInGateway;
import com.pelvaro.mvpn.TunnelUtility;
import com.pelvaro.mvpn.api.MicroVPNSDK;
import com.pelvaro.mvpn.connection.SslContextHolder;
import com.pelvaro.mvpn.diagnostics.SdkHolder;
import com.pelvaro.mvpn.helper.MicroVPNTunnelHelper;
import com.pelvaro.mvpn.proxy2.ProxyServer;
import com.pelvaro.authmanagerlite.ProcessStore;
import com.pelvaro.authmanagerlite.data.model.AuthChallenge;
import com.pelvaro.authmanagerlite.data.model.OAuthToken;
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse;
import com.pelvaro.authmanagerlite.data.model.SSOTokens;
import com.pelvaro.authmanagerlite.sso.TokenContentProvider;
import com.pelvaro.sdk.appcore.api.MamSdk;
import com.pelvaro.sdk.appcore.api.MamSdkArgs;
import com.pelvaro.sdk.appcore.api.MamSdkCallback;
import com.pelvaro.sdk.appcore.api.MamSdkResults;
import com.pelvaro.sdk.appcore.api.MamSdkSingletons;
import com.pelvaro.sdk.auth.api.AuthSDK;
import com.pelvaro.sdk.mamservices.api.MAMServices;
import com.pelvaro.sdk.appcore.implementation.MamClientAuthActivity;
import com.pelvaro.stubs.gateway.GatewayStandIn;
import com.pelvaro.stubs.mam.MamServerStandIn;
import com.pelvaro.stubs.store.StoreServer;
import com.pelvaro.stubs.store.TokenService;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CemMamClientTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private MamServerStandIn server;
    private GatewayStandIn gateway;
    private StoreServer store;
    private TokenService tokenService;
    private String storeChallenge;

    @After
    public void tearDown() throws Exception {
        MamSdkSingletons.clear();
        MAMServices.discardInstance(context);
        server.stop();
        if (gateway != null) {
            gateway.stop();
        }
    }

    /**
     * The store's token service (one for the process), the auth manager signed in there before (an OIDC refresh token),
     * and the MAM server, whose services are the store's resources, where the device enrolled before.
     */
    @Before
    public void setUp() throws Exception {
        store = ProcessStore.store();
        tokenService = ProcessStore.tokenService();
        TokenContentProvider provider = Robolectric.setupContentProvider(TokenContentProvider.class, "com.pelvaro.browser.tokenprovider");
        Shadows.shadowOf(provider).setCallingPackage("com.pelvaro.browser");
        AMLKoinProvider.INSTANCE.getKoin().setProperty(AMLKoinProvider.CLIENT_DEPENDENCY_PROPERTY, ProcessStore.host());
        Gson gson = new Gson();
        AuthChallenge primary = new AuthChallenge(TokenService.PRIMARY_REALM, "", "0",
                store.url(TokenService.AUTHENTICATE_PATH), store.url(TokenService.REQUEST_TOKEN_PATH));
        RequestTokenResponse expired = new RequestTokenResponse(TokenService.PRIMARY_REALM, "2020-01-01T00:00:00.000Z",
                "2020-01-02T00:00:00.000Z", "1.00:00:00", "old-primary", 1000L, null, store.url(TokenService.DESTROY_TOKEN_PATH));
        OAuthToken oauth = new OAuthToken("old-access", 3600L, "Bearer", tokenService.issueRefreshToken(), 1000L);
        assertTrue(AuthSDK.setSSOTokens(gson.toJson(new SSOTokens(primary.getAuthDomain(), "user1", store.storeUrl(), "User One",
                TokenService.PRIMARY_REALM, store.url(TokenService.REQUEST_TOKEN_PATH), gson.toJson(primary),
                gson.toJson(expired), "client1", "offline_access", gson.toJson(oauth)))));

        server = new MamServerStandIn("enrolment-token", context.getPackageName());
        storeChallenge = TokenService.SCHEME + " realm=\"" + TokenService.STORE_REALM
                + "\", reqtokentemplate=\"\", reason=\"0\", locations=\"" + store.url(TokenService.REQUEST_TOKEN_PATH)
                + "\", serviceroot-hint=\"" + store.storeUrl() + "\"";
        server.useTokenService(store.storeUrl(), storeChallenge, tokenService::isDsTokenActive);
        MAMServices.getInstance(context, server.getFqdn()).enroll(context, "enrolment-token", null, null);
    }

    private static MamSdkCallback answering(CompletableFuture<MamSdkResults> answer) {
        return new MamSdkCallback() {
            @Override public void onSuccess(MamSdkResults results) { answer.complete(results); }
            @Override public void onFailure(MamSdkResults results) { answer.complete(results); }
        };
    }

    /** The account's ENABLE_FIPS_MODE reaches the tunnel configuration of the MAM server's client. */
    @Test
    public void fipsAccountsTunnelConfigurationIsInFipsMode() throws Exception {
        server.setFipsMode(true);
        MAMServices.getInstance(context, server.getFqdn()).enroll(context, "enrolment-token", null, null);

        MamSdkArgs args = new MamSdkArgs();
        args.cemServerFQDN = server.getFqdn();
        assertTrue(MamSdk.getInstance(context, args).getTunnelConfiguration().isFipsMode());
    }

    /** Without the enrolment agent the MAM server's client is chosen; its first policies request is challenged, the auth
     * manager gets a token from the store for the challenge, and the request is sent again with it. A later run's
     * unenrolment gets its token for the MAM server's challenge silently, from what the first one stored. */
    @Test
    public void policiesRefreshThroughTheMamServersClientWithTheStoresToken() throws Exception {
        server.setPolicies("<policies><DisableCookies>true</DisableCookies></policies>");

        MamSdkArgs args = new MamSdkArgs();
        args.cemServerFQDN = server.getFqdn();
        MamSdk sdk = MamSdk.getInstance(context, args);
        assertEquals("MAM_SERVICES", MamSdk.getAgent());
        HandlerThread thread = new HandlerThread("answers");
        thread.start();
        CompletableFuture<MamSdkResults> answer = new CompletableFuture<>();
        sdk.refreshPolicies(context, new Handler(thread.getLooper()), answering(answer));
        MamSdkResults results = answer.get(20, TimeUnit.SECONDS);
        thread.quit();

        assertNull(results.mamSdkException);
        assertEquals(store.storeUrl(), tokenService.lastForServiceUrl);
        assertEquals("true", results.policies.getPolicyValue("DisableCookies"));

        // a later run of the app (a new MAM client, no service token) unenrols: the MAM server's challenge again, its token got silently
        MamSdkSingletons.clear();
        CompletableFuture<MamSdkResults> unenrolled = new CompletableFuture<>();
        MamSdk.getInstance(context, args);
        CemMamClient.getInstance(context, null, args).unenroll(context, null, answering(unenrolled));
        assertNull(unenrolled.get(20, TimeUnit.SECONDS).mamSdkException);
        assertTrue(server.getRegisteredDevices().isEmpty());
    }

    /** The gateway cookie refresh through the SDK, at the gateway the MAM server names (the app's SDK arguments name none):
     * the gateway (a resource of the store's token service) challenges, the auth manager gets the token silently, the
     * sign-in with it gives the session cookie and the tunnel configuration, with which the tunnel reaches an intranet
     * address of the gateway's route list. */
    @Test
    public void gatewayCookieRefreshThroughMamSdkWithTheStoresToken() throws Exception {
        gateway = new GatewayStandIn("another-bearer");
        gateway.useTokenService(storeChallenge, tokenService::isDsTokenActive);
        gateway.trustAll();
        server.useGateway(gateway.getUrl());
        MAMServices services = MAMServices.getInstance(context, server.getFqdn());
        services.unenroll(context, "enrolment-token", services.getEnrollmentConfig().getDeviceId(), null);
        services.enroll(context, "enrolment-token", null, null);
        MamSdkArgs args = new MamSdkArgs();
        args.cemServerFQDN = server.getFqdn();
        HandlerThread thread = new HandlerThread("answers");
        thread.start();
        CompletableFuture<MamSdkResults> answer = new CompletableFuture<>();
        MamSdk.getInstance(context, args).refreshAAACCookie(context, new Handler(thread.getLooper()), answering(answer));
        MamSdkResults results = answer.get(20, TimeUnit.SECONDS);
        thread.quit();

        assertNull(results.mamSdkException);
        assertTrue(gateway.getSessions().containsKey(results.aaacCookie));
        assertEquals("NSC_AAAC=" + results.aaacCookie, TunnelConfigs.load(context).getCookie());
        assertEquals(gateway.getUrl(), TunnelConfigs.load(context).getAgAddress());

        MockWebServer intranet = new MockWebServer();
        intranet.enqueue(new MockResponse().setBody("deck"));
        intranet.start(InetAddress.getByName("127.0.0.1"), 0);
        gateway.intranetHost("10.1.2.3", "127.0.0.1:" + intranet.getPort());
        SdkHolder.reset();
        try {
            MicroVPNSDK.startTunnel(context, null);
            for (int i = 0; i < 500 && !MicroVPNTunnelHelper.isTunnelRunning(context); i++) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            HttpURLConnection conn = (HttpURLConnection) TunnelUtility.tunnelUrlConnection(context,
                    new URL("http://10.1.2.3/deck/b.txt"));
            assertEquals(200, conn.getResponseCode());
            assertEquals("deck", new String(SignedInGateway.readAll(conn.getInputStream()), StandardCharsets.UTF_8));
            assertEquals("/deck/b.txt", intranet.takeRequest().getPath());
        } finally {
            ProxyServer.stopServer();
            MicroVPNTunnelHelper.updateTunnelState(context, null);
            SslContextHolder.reset();
            SdkHolder.reset();
            intranet.shutdown();
        }
    }

    /** The STA ticket: asked of the MAM server with the store's token (its challenge answered silently), handed back to
     * the asking screen through the SDK's screen. */
    @Test
    public void staTicketForTheAskingScreen() throws Exception {
        MamSdkArgs args = new MamSdkArgs();
        args.cemServerFQDN = server.getFqdn();
        MamSdk.getInstance(context, args);
        Activity asking = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(CemMamClient.getInstance(context, null, args).startSTATicketActivityForResult(asking, 7));
        ShadowActivity.IntentForResult started = null;
        for (long end = System.currentTimeMillis() + 20_000; started == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            started = Shadows.shadowOf(asking).getNextStartedActivityForResult();
        }
        assertEquals(7, started.requestCode);
        ActivityController<MamClientAuthActivity> screen = Robolectric.buildActivity(MamClientAuthActivity.class, started.intent).setup();
        ShadowActivity shadow = Shadows.shadowOf(screen.get());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(server.isTicketIssued(shadow.getResultIntent().getStringExtra("STATicket")));
    }
}
