package com.pelvaro.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvaro.browser.bookmark.Bookmark;
import com.pelvaro.browser.bookmark.CustomListFragment;
import com.pelvaro.browser.bookmark.DeleteBookmark;
import com.pelvaro.browser.bookmark.PolicyAsyncUpdaterThread;
import com.pelvaro.browser.homepage.HomePageProviderHelper;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** Bookmarks and home page jobs, from the main screen as the app joins them. */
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
    public void theRecreatedThumbnailScreenTakesANewPagesIntentAndARotation() {
        ((MobileBrowserApplication) mActivity.getApplication()).setShowOption("thumbnail");
        ActivityController<Bookmark> screen = Robolectric.buildActivity(Bookmark.class,
                new Intent().putExtra("webview_url", "https://news.example/")).setup();
        idle();
        screen.recreate();
        screen.newIntent(new Intent().putExtra("webview_url", "https://other.example/"));
        screen.configurationChange();
        assertEquals("https://other.example/", screen.get().getWebviewUrl());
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

    private ActivityController<Bookmark> mBookmarks;

    /** The bookmarks screen as the browser's menu item starts it. */
    private Bookmark bookmarksScreen() {
        shadowOf(mActivity).clickMenuItem(R.id.menuItemBookmarks);
        Intent screen = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Bookmark.class.getName(), screen.getComponent().getClassName());
        mBookmarks = Robolectric.buildActivity(Bookmark.class, screen).setup();
        idle();
        return mBookmarks.get();
    }

    private static ListView rows(Bookmark screen) {
        return ((CustomListFragment) screen.getFragmentManager().findFragmentById(R.id.fragment_content)).getListView();
    }

    private static String label(ListView rows, int position) {
        return ((Cursor) rows.getAdapter().getItem(position)).getString(1);
    }

    /** The rows of the long-press sheet (its title row is hidden). */
    private static List<TextView> sheetRows() {
        ViewGroup sheet = ShadowDialog.getLatestDialog().findViewById(com.pelvaro.media.R.id.action_sheet_items);
        List<TextView> rows = new ArrayList<>();
        for (int i = 0; i < sheet.getChildCount(); i++) {
            if (sheet.getChildAt(i).getVisibility() == View.VISIBLE) {
                rows.add((TextView) sheet.getChildAt(i));
            }
        }
        return rows;
    }

    private static void longPress(ListView rows, int position) {
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, position, rows.getItemIdAtPosition(position));
        idle();
    }

    @Test
    public void aFolderListsItsChildrenAndBackGoesUpThenToTheBrowser() {
        new PolicyAsyncUpdaterThread(mActivity, "Work,Intranet,http://intranet.test").run();
        Bookmark screen = bookmarksScreen();
        ListView rows = rows(screen);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("Work", label(rows, 0));

        rows.performItemClick(null, 0, rows.getItemIdAtPosition(0));
        idle();
        rows = rows(screen);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("Intranet", label(rows, 0));

        screen.onBackPressed();
        idle();
        assertEquals("Work", label(rows(screen), 0));
        assertEquals(null, shadowOf(screen).getNextStartedActivity());

        screen.onBackPressed();
        assertEquals(WebViewActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        mBookmarks.pause().stop().destroy();
    }

    @Test
    public void aBookmarkIsEditedAndCopiedFromItsLongPressSheet() {
        BookmarkProviderWrapper.insertBookmark(mActivity.getContentResolver(), "Docs", "https://docs.example/", null, true);
        Bookmark screen = bookmarksScreen();
        ListView rows = rows(screen);

        longPress(rows, 0);
        sheetRows().get(1).performClick();
        idle();
        AlertDialog edit = (AlertDialog) ((DialogFragment) screen.getFragmentManager().findFragmentByTag("editBookMark")).getDialog();
        ((TextView) edit.findViewById(R.id.bookmark_label_edit)).setText("Manuals");
        ((TextView) edit.findViewById(R.id.bookmark_url_edit)).setText("https://manuals.example/");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Manuals", BookmarkProviderWrapper.getBookmarkById(screen.getContentResolver(), rows.getItemIdAtPosition(0)).getTitle());
        assertEquals("Manuals", label(rows, 0));

        longPress(rows, 0);
        sheetRows().get(0).performClick();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://manuals.example/", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        mBookmarks.pause().stop().destroy();
    }

    @Test
    public void aPolicyBookmarkCanOnlyBeCopied() {
        new PolicyAsyncUpdaterThread(mActivity, ",Intranet,http://intranet.test").run();
        Bookmark screen = bookmarksScreen();

        longPress(rows(screen), 0);

        List<TextView> actions = sheetRows();
        assertEquals(1, actions.size());
        assertEquals(screen.getString(R.string.bookmark_copy), actions.get(0).getText().toString());
        mBookmarks.pause().stop().destroy();
    }

    @Test
    public void theHomePageIsLoadedAtStartAndFollowedByTheLoader() {
        mController.pause().stop().destroy();
        HomePageProviderHelper.insertOrUpdateHomePage(mActivity.getContentResolver(), "Portal", "https://portal.example/", null, false);
        mController = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        idle();
        mActivity = mController.get();
        assertEquals("https://portal.example/", shadowOf(mActivity.getCurrentWebView()).getLastLoadedUrl());

        // changed in settings while the browser runs: the loader hands the new one to "Go home"
        HomePageProviderHelper.insertOrUpdateHomePage(mActivity.getContentResolver(), "Intranet", "https://intranet.example/", null, false);
        idle();
        mActivity.onOptionsItemSelected(new RoboMenuItem(R.id.menuItemLaunchHomePage));
        idle();
        assertEquals("https://intranet.example/", shadowOf(mActivity.getCurrentWebView()).getLastLoadedUrl());
    }
}
