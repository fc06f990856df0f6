package com.pelvaro.mvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.pelvaro.browser.mvpn.MvpnInitializer;
import com.pelvaro.cck.jsse.ssl.CitrixSSLContext;
import com.pelvaro.cck.jsse.ssl.CitrixSSLSocketFactory;
import com.pelvaro.mvpn.api.MicroVPNSDK;
import com.pelvaro.mvpn.connection.SslContextHolder;
import com.pelvaro.mvpn.diagnostics.SdkHolder;
import com.pelvaro.mvpn.helper.MicroVPNTunnelHelper;
import com.pelvaro.mvpn.mitm.ConnectionParams;
import com.pelvaro.mvpn.proxy2.ProxyServer;
import com.pelvaro.sdk.appcore.api.MamSdkSingletons;
import com.pelvaro.sdk.appcore.securehub.VpnTunnelConfiguration;
import com.pelvaro.stubs.agent.MamAgentProvider;
import com.pelvaro.stubs.webkit.ProxyOverrideWebView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The tunnel started the browser's way: the enrolment agent holds the app's record and tunnel settings. */
@RunWith(RobolectricTestRunner.class)
public class AgentTunnelTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final MockWebServer target = new MockWebServer();
    private SignedInGateway gateway;
    private MamAgentProvider agent;

    @Before
    public void setUp() throws Exception {
        target.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("page");
            }
        });
        target.start(InetAddress.getByName("127.0.0.1"), 0);
        gateway = new SignedInGateway();
        PackageInfo agentApp = new PackageInfo();
        agentApp.packageName = MamAgentProvider.PACKAGE;
        shadowOf(context.getPackageManager()).installPackage(agentApp);
        agent = Robolectric.setupContentProvider(MamAgentProvider.class, MamAgentProvider.AUTHORITY);
        Bundle info = new Bundle();
        info.putString("Policies", "<policies/>");
        agent.call("putAppInfo", context.getPackageName(), info);
        // the agent's settings of an earlier test are not this one's
        VpnTunnelConfiguration.getInstance(context).resetConfig();
        SdkHolder.reset();
        SdkHolder.initialize(context, null, null, null);
    }

    private void stopTunnel() {
        ProxyServer.stopServer();
        MicroVPNTunnelHelper.updateTunnelState(context, null);
    }

    @After
    public void tearDown() throws Exception {
        stopTunnel();
        SslContextHolder.reset();
        SdkHolder.reset();
        MamSdkSingletons.clear();
        VpnTunnelConfiguration.getInstance(context).resetConfig();
        gateway.shutdown();
        target.shutdown();
    }

    private void putVpnConfiguration(String cookie, boolean fipsMode) {
        Bundle vpn = new Bundle();
        vpn.putString("agAddress", gateway.getAddress());
        vpn.putString("aaacCookie", cookie);
        vpn.putBoolean("fipsMode", fipsMode);
        agent.call("putVpnConfiguration", context.getPackageName(), vpn);
    }

    private void pin(PublicKey key) {
        Bundle host = new Bundle();
        host.putString("host", "127.0.0.1");
        agent.call("putPinnedKey", Base64.encodeToString(key.getEncoded(), Base64.DEFAULT), host);
    }

    /** The tunnel's threads post its events to the main looper: wait until the condition holds, on the real clock, at most 5 s. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private void tunnel() throws InterruptedException {
        MicroVPNSDK.startTunnel(context, null);
        await(() -> MicroVPNTunnelHelper.isTunnelRunning(context));
    }

    /** The target's answer through the tunnel; -1 when the proxy drops the request. */
    private int get() throws Exception {
        HttpURLConnection conn = (HttpURLConnection) TunnelUtility.tunnelUrlConnection(context,
                new URL("http://localhost:" + target.getPort() + "/doc"));
        try {
            return conn.getResponseCode();
        } catch (IOException e) {
            return -1;
        }
    }

    /** The web view goes through the local proxy (the WebView's proxy override) while the session lasts. */
    @Test
    @Config(shadows = {ProxyOverrideWebView.Feature.class, ProxyOverrideWebView.Controller.class},
            instrumentedPackages = "androidx.webkit")
    public void restartAfterAnExpiryTakesTheAgentsFreshCookie() throws Exception {
        putVpnConfiguration("NSC_AAAC=outdated", false);
        MvpnInitializer.initialize(context);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TunnelledWebView webView = new TunnelledWebView(activity);
        webView.loadUrl("http://localhost:" + target.getPort() + "/");
        await(() -> MicroVPNTunnelHelper.isTunnelRunning(context));
        String firstProxy = "127.0.0.1:" + ProxyServer.getPort();
        putVpnConfiguration(gateway.cookie, false);   // the agent signed in again

        assertEquals(403, get());
        // the expiry restarts the web view's tunnel (SessionExpiryHandler, activity context)
        await(() -> gateway.cookie.equals(ConnectionParams.getInstance().getCookie())
                && MicroVPNTunnelHelper.isTunnelRunning(context));
        assertEquals(200, get());
        assertEquals(TunnelInitializer.TunnelState.TUNNELLED, webView.getTunnelInitializer().getTunnelState());
        assertEquals(Arrays.asList(firstProxy, null, "127.0.0.1:" + ProxyServer.getPort()), ProxyOverrideWebView.overrides);
    }

    @Test
    public void gatewayKeyPinnedToItsHostPassesAnotherKeyIsRefused() throws Exception {
        putVpnConfiguration(gateway.cookie, false);
        pin(new HeldCertificate.Builder().build().certificate().getPublicKey());
        tunnel();
        assertEquals(-1, get());
        assertEquals(0, target.getRequestCount());

        pin(gateway.certificate.getPublicKey());
        stopTunnel();
        tunnel();
        assertEquals(200, get());
    }

    /** FIPS mode turned on after a plain tunnel: the next start's gateway TLS is the crypto kit's. */
    @Test
    public void fipsAccountsTunnelRunsThroughTheCryptoKit() throws Exception {
        putVpnConfiguration(gateway.cookie, false);
        tunnel();
        assertEquals(200, get());
        stopTunnel();
        // the agent turns FIPS mode on; the restart reads the tunnel settings afresh, as after a session's end
        putVpnConfiguration(gateway.cookie, true);
        VpnTunnelConfiguration.getInstance(context).resetConfig();
        try {
            tunnel();
            assertEquals(1, CitrixSSLSocketFactory.getFIPSMode());
            assertEquals("CitrixJSSE", SslContextHolder.getSslContext(context).getProvider().getName());
        } finally {
            CitrixSSLSocketFactory.setFIPSMode(0);
            CitrixSSLSocketFactory.terminateSSLSDK();
            // the crypto kit keeps the CA store it read (here: the gateway's trust store) for the process
            for (Class<?> kit : new Class<?>[] {CitrixSSLContext.class, CitrixSSLSocketFactory.class}) {
                java.lang.reflect.Field caStore = kit.getDeclaredField("systemCAStore");
                caStore.setAccessible(true);
                caStore.set(null, null);
            }
        }
    }
}
