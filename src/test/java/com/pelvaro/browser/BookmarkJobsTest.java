package com.pelvaro.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.ListView;

import com.pelvaro.browser.bookmark.Bookmark;
import com.pelvaro.browser.bookmark.CustomListFragment;
import com.pelvaro.browser.bookmark.DeleteBookmark;
import org.robolectric.fakes.RoboMenuItem;

import com.pelvaro.browser.contentprovider.BookmarkAndFeatureContentProvider;
import com.pelvaro.browser.contentprovider.BookmarkProviderWrapper;
import com.pelvaro.browser.launchdarkly.FeatureFlags;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Bookmarks and home page jobs (issue 7), from the main screen as the app joins them. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = MobileBrowserApplication.class, instrumentedPackages = "com.pelvaro.browser.app")
public class BookmarkJobsTest {
    private ActivityController<WebViewActivity> mController;
    private WebViewActivity mActivity;

    @Before
    public void setUp() {
        FeatureFlags.setIsInTestMode(true);
        FeatureFlags.setTestModeReturnValue(false);
        WebViewActivity.setIsInTestMode(true);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.setupContentProvider(BookmarkAndFeatureContentProvider.class, BookmarkAndFeatureContentProvider.AUTHORITY);
        mController = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://news.example/"))).setup();
        idle();
        mActivity = mController.get();
    }

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
        ShadowPausedAsyncTask.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int starIcon() {
        ImageButton star = mActivity.getSupportActionBar().getCustomView().findViewById(R.id.urlActionHolder);
        return shadowOf(star.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theAddressBarStarAddsABookmarkAndIsThenFilled() {
        // the user leaves the address bar; the page's end then shows the star
        mActivity.getSupportActionBar().getCustomView().findViewById(R.id.urlEditText).clearFocus();
        android.webkit.WebView tab = mActivity.getCurrentWebView();
        shadowOf(tab).getWebViewClient().onPageFinished(tab, "https://news.example/");
        idle();
        assertEquals(R.drawable.ico_favorites_svg, starIcon());

        mActivity.getSupportActionBar().getCustomView().findViewById(R.id.urlActionHolder).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) mActivity.getFragmentManager().findFragmentByTag("addBookMarkDialog")).getDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(BookmarkProviderWrapper.isUrlBookMarked(mActivity.getContentResolver(), "https://news.example/"));
        assertEquals(R.drawable.ico_favorites_fill_svg, starIcon());
    }

    @Test
    public void theBookmarksScreenListsOpensInTheBrowserAndRemoves() {
        assertTrue(BookmarkProviderWrapper.insertBookmark(mActivity.getContentResolver(), "Docs", "https://docs.example/", null, true));
        Bookmark screen = Robolectric.buildActivity(Bookmark.class,
                new Intent().putExtra("webview_url", "https://news.example/")).setup().get();
        idle();
        CustomListFragment list = (CustomListFragment) screen.getFragmentManager().findFragmentById(R.id.fragment_content);
        ListView rows = list.getListView();
        assertEquals(1, rows.getAdapter().getCount());

        long id = rows.getItemIdAtPosition(0);
        rows.performItemClick(null, 0, id);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://docs.example/", opened.getStringExtra("APP_URL"));

        new DeleteBookmark(screen, id).run();
        assertFalse(BookmarkProviderWrapper.isUrlBookMarked(screen.getContentResolver(), "https://docs.example/"));
    }

    @Test
    public void theCurrentPageBecomesTheHomePageAndHomeLoadsIt() {
        mActivity.onOptionsItemSelected(new RoboMenuItem(R.id.menuItemSetHomepage));
        idle();
        mActivity.loadAddress("https://other.example/", false);
        idle();

        mActivity.onOptionsItemSelected(new RoboMenuItem(R.id.menuItemLaunchHomePage));
        idle();

        assertEquals("https://news.example/", shadowOf(mActivity.getCurrentWebView()).getLastLoadedUrl());
    }
}
