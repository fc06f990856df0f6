package com.pelvaro.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;

import com.pelvaro.browser.launchdarkly.FeatureFlags;
import com.pelvaro.browser.tabs.TabsCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Date;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.HttpAuthHandler;
import android.widget.EditText;
import java.util.ArrayList;
import java.util.List;

/** Jobs of the main screen's menus and of its web clients (issue 6): find, site mode, SSL errors, sign-in, links to
 * other apps, fullscreen video, through WebViewActivity. */
@RunWith(RobolectricTestRunner.class)
// the manifest's application, in a sandbox of its own (its start keeps SDK singletons that other tests start afresh)
@org.robolectric.annotation.Config(application = MobileBrowserApplication.class, instrumentedPackages = "com.pelvaro.browser.app")
public class MainScreenJobsTest {
    private ActivityController<WebViewActivity> mController;
    private WebViewActivity mActivity;

    @Before
    public void setUp() {
        FeatureFlags.setIsInTestMode(true);
        FeatureFlags.setTestModeReturnValue(false);
        WebViewActivity.setIsInTestMode(true);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        mController = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://example.org/"))).setup();
        shadowOf(Looper.getMainLooper()).idle();
        mActivity = mController.get();
    }

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
        ShadowPausedAsyncTask.reset();
    }

    private void chooseFromOverflow(int itemId) {
        mActivity.findViewById(R.id.overflow_menu_btn).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void findInPageReplacesTheAddressBarWithTheFindBar() {
        chooseFromOverflow(R.id.menuItemFind);

        assertNotNull(mActivity.getSupportActionBar().getCustomView().findViewById(R.id.findEditText));
        assertTrue(mActivity.mFindDialogVisible);
    }

    @Test
    public void theDesktopSiteTogglesTheUserAgentAndReloads() {
        WebView tab = mActivity.getCurrentWebView();
        assertTrue(TabsCache.instance().isMobileSiteLoadedInTab(tab));

        chooseFromOverflow(R.id.menuItemDesktopSite);

        assertFalse(TabsCache.instance().isMobileSiteLoadedInTab(tab));
        assertFalse(tab.getSettings().getUserAgentString().contains(TabsCache.MOBILE_AGENT));
        assertEquals(1, shadowOf(tab).getReloadInvocations());
    }

    @Test
    public void aContinuedCertificateIsRememberedAndGoBackClosesTheTab() {
        WebView tab = mActivity.getCurrentWebView();
        WiWebViewClient client = (WiWebViewClient) shadowOf(tab).getWebViewClient();
        SslCertificate cert = new SslCertificate("CN=self-signed.example", "CN=self-signed.example", new Date(0), new Date());
        SslError error = new SslError(SslError.SSL_UNTRUSTED, cert, "https://self-signed.example/");
        final int[] proceeded = {0};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0]++;
            }
        };

        client.onReceivedSslError(tab, handler, error);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, proceeded[0]);

        client.onReceivedSslError(tab, handler, error);   // remembered: no dialog
        assertEquals(2, proceeded[0]);

        mActivity.addTab("https://other.example/", false);
        shadowOf(Looper.getMainLooper()).idle();
        WebView loading = mActivity.getCurrentWebView();
        SslCertificate other = new SslCertificate("CN=other.example", "CN=other.example", new Date(0), new Date());
        client.onReceivedSslError(loading, handler, new SslError(SslError.SSL_UNTRUSTED, other, "https://other.example/"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, TabsCache.instance().getTabCount());
    }

    private WiWebViewClient client(WebView tab) {
        return (WiWebViewClient) shadowOf(tab).getWebViewClient();
    }

    /** Records the answer given to a sign-in challenge; stored credentials may be used. */
    private static class Answers extends HttpAuthHandler {
        final List<String> given = new ArrayList<>();

        @Override
        public boolean useHttpAuthUsernamePassword() {
            return true;
        }

        @Override
        public void proceed(String username, String password) {
            given.add(username + ":" + password);
        }

        @Override
        public void cancel() {
            given.add("cancel");
        }
    }

    @Test
    public void theSignInDialogAnswersTheChallengeAndTheCredentialsAreRemembered() {
        WebView tab = mActivity.getCurrentWebView();
        Answers handler = new Answers();

        client(tab).onReceivedHttpAuthRequest(tab, handler, "intranet.example", "Staff");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.username)).setText(" alice ");
        ((EditText) dialog.findViewById(R.id.password)).setText("s3cret");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowDialog.reset();
        client(tab).onReceivedHttpAuthRequest(tab, handler, "intranet.example", "Staff");   // remembered: no dialog
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(List.of("alice:s3cret", "alice:s3cret"), handler.given);
    }

    @Test
    public void anIntentLinkToAMissingAppOpensItsStorePage() {
        WebView tab = mActivity.getCurrentWebView();

        boolean handled = client(tab).shouldOverrideUrlLoading(tab,
                "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end");

        Intent started = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(true, handled);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.scanner", started.getDataString());
    }

    @Test
    public void fullscreenVideoCoversTheWindowAndBackLeavesIt() {
        WebView tab = mActivity.getCurrentWebView();
        WebChromeClient chrome = ((BaseWebView) tab).getWebChromeClientInstance();
        final int[] hidden = {0};
        chrome.onShowCustomView(new View(mActivity), () -> hidden[0]++);
        assertEquals(View.INVISIBLE, tab.getVisibility());
        assertTrue((mActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertEquals(View.VISIBLE, tab.getVisibility());
        assertEquals(0, mActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(1, hidden[0]);
    }
}
