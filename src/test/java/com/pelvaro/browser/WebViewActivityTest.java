package com.pelvaro.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.app.AlertDialog;

import com.pelvaro.browser.launchdarkly.FeatureFlags;
import com.pelvaro.browser.tabs.TabsCache;
import com.pelvaro.browser.tabs.TabsPhone;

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

import java.util.ArrayList;

/** The main screen's jobs, through WebViewActivity as the app starts it. */
@RunWith(RobolectricTestRunner.class)
// the manifest's application, in a sandbox of its own (its start keeps SDK singletons that other tests start afresh)
@org.robolectric.annotation.Config(application = MobileBrowserApplication.class, instrumentedPackages = "com.pelvaro.browser.app")
public class WebViewActivityTest {
    private ActivityController<WebViewActivity> mController;

    @Before
    public void setUp() {
        FeatureFlags.setIsInTestMode(true);
        FeatureFlags.setTestModeReturnValue(false);
        WebViewActivity.setIsInTestMode(true);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        ShadowPausedAsyncTask.reset();
    }

    private WebViewActivity start(Intent intent) {
        mController = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        idle();
        return mController.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    private static WebView currentTab(WebViewActivity activity) {
        return activity.getCurrentWebView();
    }

    private static void type(WebViewActivity activity, String text) {
        AutoCompleteTextView address = activity.getSupportActionBar().getCustomView().findViewById(R.id.urlEditText);
        address.setText(text);
        address.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    @Test
    public void startsWithTheAddressBarButtonsAndOneTab() {
        WebViewActivity activity = start(launcher());

        assertTrue(RuntimeEnvironment.getApplication() instanceof MobileBrowserApplication);
        View bar = activity.getSupportActionBar().getCustomView();
        assertEquals(View.VISIBLE, bar.findViewById(R.id.urlEditText).getVisibility());
        assertEquals(View.VISIBLE, activity.m_refreshButton.getVisibility());
        assertNotNull(activity.findViewById(R.id.action_menu));
        assertEquals(1, TabsCache.instance().getTabCount());
        assertTrue(activity.isLaunchedFromAppDrawer());
    }

    @Test
    public void anAddressIsLoadedAndLearnedAndWordsAreSearched() {
        WebViewActivity activity = start(launcher());

        type(activity, "example.org");
        assertEquals("http://example.org", shadowOf(currentTab(activity)).getLastLoadedUrl());
        try (android.database.Cursor learned = activity.getContentResolver().query(
                com.pelvaro.browser.contentprovider.BookmarkAndFeatureContentProvider.AUTOSUGGEST_URI,
                new String[]{"url"}, "url = ?", new String[]{"http://example.org"}, null)) {
            assertEquals(1, learned.getCount());
        }

        type(activity, "portal.example.test:8443/owa");
        assertEquals("http://portal.example.test:8443/owa", shadowOf(currentTab(activity)).getLastLoadedUrl());
        type(activity, "localhost:8080/app");
        assertEquals("http://localhost:8080/app", shadowOf(currentTab(activity)).getLastLoadedUrl());

        type(activity, "cats and dogs");
        assertEquals("http://www.google.com/m?q=cats+and+dogs", shadowOf(currentTab(activity)).getLastLoadedUrl());
    }

    @Test
    public void aUrlFromAnotherAppOpensWithItsCookies() {
        ArrayList<String> cookies = new ArrayList<>();
        cookies.add("session=abc");
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/page"))
                .putStringArrayListExtra(WebViewActivity.COOKIE_HEADER_ARRAY_INTENT_KEY, cookies);

        WebViewActivity activity = start(view);

        assertEquals("https://example.org/page", shadowOf(currentTab(activity)).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie("https://example.org/page").contains("session=abc"));
    }

    @Test
    public void backGoesBackInHistoryThenAsksBeforeExit() {
        WebViewActivity activity = start(launcher());
        type(activity, "https://example.org/");
        WebView tab = currentTab(activity);

        shadowOf(tab).setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(tab).getGoBackInvocations());

        activity.m_refreshButton.performClick();
        assertEquals(1, shadowOf(tab).getReloadInvocations());

        shadowOf(tab).setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tabsOpenFromTheSwitcherAndFromPagesUpToTheLimit() {
        WebViewActivity activity = start(launcher());

        activity.findViewById(R.id.tabs_menu_btn).performClick();
        Intent switcher = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TabsPhone.class.getName(), switcher.getComponent().getClassName());
        shadowOf(activity).receiveResult(switcher, Activity.RESULT_OK,
                new Intent().putExtra(WebViewActivity.NEW_TAB, true).putExtra(WebViewActivity.NEW_TAB_URL, "https://example.org/2"));
        idle();
        assertEquals(2, TabsCache.instance().getTabCount());
        assertEquals("https://example.org/2", shadowOf(currentTab(activity)).getLastLoadedUrl());

        // window.open from the page (CtxWebChromeClient.onCreateWindow hands the message on; the
        // WebView stand-in has no handler of its own to ask for the link first)
        WebView opener = currentTab(activity);
        Message open = new android.os.Handler(Looper.getMainLooper()).obtainMessage();
        open.obj = opener.new WebViewTransport();
        activity.createWindow(open);
        idle();
        assertEquals(3, TabsCache.instance().getTabCount());

        // window.close from the new page
        ((BaseWebView) opener).getWebChromeClientInstance().onCloseWindow(currentTab(activity));
        idle();
        assertEquals(2, TabsCache.instance().getTabCount());

        for (int i = 0; i < 12; i++) {
            activity.addTab("", false);
        }
        assertEquals(WebViewActivity.MAX_ALLOWED_TABS, TabsCache.instance().getTabCount());
    }

    @Test
    public void theTabSwitcherHandsBackThePickedTabWhosePageMayCloseIt() {
        WebViewActivity activity = start(launcher());
        activity.addTab("https://example.org/b", false);
        idle();
        int second = currentTab(activity).getId();
        activity.addTab("https://example.org/c", false);
        idle();

        activity.findViewById(R.id.tabs_menu_btn).performClick();
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<TabsPhone> switcher = Robolectric.buildActivity(TabsPhone.class, asked).setup();
        android.widget.ListView tabs = switcher.get().findViewById(R.id.tabs_list);
        shadowOf(tabs).performItemClick(1);
        idle();

        assertEquals(Activity.RESULT_OK, shadowOf(switcher.get()).getResultCode());
        Intent picked = shadowOf(switcher.get()).getResultIntent();
        assertTrue(picked.getBooleanExtra(WebViewActivity.RESTORE_TAB, false));
        assertEquals(second, picked.getIntExtra(WebViewActivity.TAB_INDEX, -1));
        switcher.destroy();
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, picked);
        idle();
        WebView b = currentTab(activity);
        assertEquals(second, b.getId());

        // b's page calls window.close(): b closes and another tab is shown
        ((BaseWebView) b).getWebChromeClientInstance().onCloseWindow(b);
        idle();
        assertEquals(2, TabsCache.instance().getTabCount());
        assertEquals("https://example.org/c", shadowOf(currentTab(activity)).getLastLoadedUrl());
    }
}
