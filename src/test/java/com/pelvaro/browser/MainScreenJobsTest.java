package com.pelvaro.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

/** Jobs of the main screen's menus and of its web client (issue 6), through WebViewActivity. */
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
}
