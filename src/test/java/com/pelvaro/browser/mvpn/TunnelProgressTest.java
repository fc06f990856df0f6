/*
 * Starts WebViewActivity on an https URL while the SDK holder carries a gateway session, so its
 * web view begins a tunnel, and follows the dialogs shown. With a network, a progress dialog is up
 * right after create and closes once the tunnel reaches TUNNELLED. The web view client then
 * answers the local proxy's auth challenge with the proxy id. With no active network the tunnel
 * ends FAILED, the progress dialog closes and an alert with the secure-connection-failed text
 * appears. Feature flags run in test mode and AsyncTasks run inline.
 */
package com.pelvaro.browser.mvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.HttpAuthHandler;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelvaro.browser.BaseWebView;
import com.pelvaro.browser.MobileBrowserApplication;
import com.pelvaro.browser.R;
import com.pelvaro.browser.WebViewActivity;
import com.pelvaro.browser.launchdarkly.FeatureFlags;
import com.pelvaro.mvpn.TunnelInitializer;
import com.pelvaro.mvpn.api.MicroVPNSDK;
import com.pelvaro.mvpn.diagnostics.SdkHolder;
import com.pelvaro.mvpn.helper.MicroVPNTunnelHelper;
import com.pelvaro.mvpn.proxy2.ProxyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The main screen while its web view starts the tunnel: a progress dialog, then the page or a failure alert. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = MobileBrowserApplication.class, instrumentedPackages = "com.pelvaro.browser.app")
public class TunnelProgressTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<WebViewActivity> mController;

    @Before
    public void setUp() {
        // In test mode the switches give back the value set next, false, rather than depending on
        // served flags.
        FeatureFlags.setIsInTestMode(true);
        FeatureFlags.setTestModeReturnValue(false);
        WebViewActivity.setIsInTestMode(true);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // the app is managed through the workspace SDK with a gateway session: its web views tunnel
        Bundle bundle = new Bundle();
        bundle.putString("agAddress", "https://127.0.0.1:8443");
        bundle.putString("aaacCookie", "NSC_AAAC=s3ss10n");
        // Resetting before initializing drops anything an earlier test left in the holder.
        SdkHolder.reset();
        SdkHolder.initialize(context, null, bundle, null);
    }

    @After
    public void tearDown() {
        // The activity goes through pause, stop and destroy before the proxy, the tunnel state and
        // the holder are cleared.
        mController.pause().stop().destroy();
        ShadowPausedAsyncTask.reset();
        ProxyServer.stopServer();
        MicroVPNTunnelHelper.updateTunnelState(context, null);
        SdkHolder.reset();
    }

    /**
     * Only create() runs, not setup(): the progress dialog is already showing after create, and
     * the tunnel completes only once a test idles the main looper.
     */
    private BaseWebView startScreen() {
        mController = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://wiki.corp.example/"))).create();
        return (BaseWebView) mController.get().getCurrentWebView();
    }

    /** The last dialog of that type shown. */
    private static <T extends Dialog> T shown(Class<T> type) {
        // Later matches overwrite earlier ones, so the most recently shown dialog of that type
        // wins; null when none was shown.
        T last = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog)) {
                last = type.cast(dialog);
            }
        }
        return last;
    }

    @Test
    public void progressDialogWhileTheTunnelStartsClosesWhenItIsUp() {
        BaseWebView webView = startScreen();
        ProgressDialog progress = shown(ProgressDialog.class);
        assertNotNull(progress);
        assertTrue(progress.isShowing());
        assertEquals(context.getString(R.string.tunnel_progress_string), shadowOf(progress).getMessage().toString());

        // The tunnel's result reaches the UI through the main looper; until the looper is idled,
        // the dialog stays up.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TunnelInitializer.TunnelState.TUNNELLED, webView.getTunnelInitializer().getTunnelState());
        assertFalse(progress.isShowing());
        assertTrue(MicroVPNTunnelHelper.isTunnelRunning(context));

        // the local proxy's sign-in challenge is answered with the tunnel's proxy id
        String[] answer = new String[1];
        // The client's auth callback is called directly with a handler that records what proceed
        // receives; "mitmProxy" is the realm passed in.
        shadowOf(webView).getWebViewClient().onReceivedHttpAuthRequest(webView, new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                answer[0] = username + ":" + password;
            }
        }, "wiki.corp.example", "mitmProxy");
        String proxyId = MicroVPNSDK.getProxyInfo(context).getProxyId();
        // The proxy id is expected as both user name and password, joined here with a colon.
        assertEquals(proxyId + ":" + proxyId, answer[0]);
    }

    @Test
    public void tunnelFailureClosesTheProgressAndTellsTheUser() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the tunnel start fails.
        shadowOf(cm).setActiveNetworkInfo(null);
        BaseWebView webView = startScreen();
        ProgressDialog progress = shown(ProgressDialog.class);

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TunnelInitializer.TunnelState.FAILED, webView.getTunnelInitializer().getTunnelState());
        assertFalse(progress.isShowing());
        // shown() matches by class, so it finds the AndroidX AlertDialog the screen uses; a
        // framework alert would not match.
        AlertDialog alert = shown(AlertDialog.class);
        assertTrue(alert.isShowing());
        assertEquals(context.getString(R.string.secure_connection_failed),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
    }
}
