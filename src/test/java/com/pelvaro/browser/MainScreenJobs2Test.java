package com.pelvaro.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.pelvaro.browser.launchdarkly.FeatureFlags;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** More jobs of the main screen's web clients (issue 6): sign-in, links to other apps, fullscreen video, through WebViewActivity. */
@RunWith(RobolectricTestRunner.class)
// the manifest's application, in a sandbox of its own (its start keeps SDK singletons that other tests start afresh)
@org.robolectric.annotation.Config(application = MobileBrowserApplication.class, instrumentedPackages = "com.pelvaro.browser.app")
public class MainScreenJobs2Test {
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
