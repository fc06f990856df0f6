package com.pelvaro.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;

import com.pelvaro.browser.archive.ArchiveDBUpdater;
import com.pelvaro.browser.archive.ArchiveProviderHelper;
import com.pelvaro.browser.archive.ArchivedPageInfo;
import com.pelvaro.browser.archive.ArchivesListFragment;
import com.pelvaro.browser.archive.WebArchivesActivity;
import com.pelvaro.browser.contentprovider.BookmarkAndFeatureContentProvider;
import com.pelvaro.browser.launchdarkly.FeatureFlags;
import com.pelvaro.stubs.agent.MamAgentProvider;
import com.pelvaro.stubs.webview.SavingWebViewStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Offline pages: save the current page, and the offline pages screen, with the EnableOfflinePage policy on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MobileBrowserApplication.class, instrumentedPackages = "com.pelvaro.browser.app",
        shadows = SavingWebViewStandIn.class)
public class OfflinePagesJobsTest {
    private ActivityController<WebViewActivity> mController;
    private WebViewActivity mActivity;

    @Before
    public void setUp() {
        FeatureFlags.setIsInTestMode(true);
        FeatureFlags.setTestModeReturnValue(false);
        WebViewActivity.setIsInTestMode(true);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.setupContentProvider(BookmarkAndFeatureContentProvider.class, BookmarkAndFeatureContentProvider.AUTHORITY);
        MamAgentProvider agent = Robolectric.setupContentProvider(MamAgentProvider.class, MamAgentProvider.AUTHORITY);
        Bundle account = new Bundle();
        account.putString("accountType", "MDX");
        agent.call("putAccount", null, account);
        Bundle info = new Bundle();
        info.putString("Policies", "<policies><EnableOfflinePage>true</EnableOfflinePage></policies>");
        agent.call("putAppInfo", org.robolectric.RuntimeEnvironment.getApplication().getPackageName(), info);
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

    private MenuItem popupItem(int buttonId, int itemId) {
        mActivity.findViewById(buttonId).performClick();
        return ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(itemId);
    }

    private static void choose(MenuItem item) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        idle();
    }

    private File archiveFile(String name, String text) throws IOException {
        File file = new File(mActivity.getDir("offline", Context.MODE_PRIVATE), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    @Test
    public void theCurrentPageIsSavedOfflineUnderItsLabel() {
        MenuItem save = popupItem(R.id.overflow_menu_btn, R.id.menuItemMarkOfflinePage);
        assertTrue(save.isVisible() && save.isEnabled());
        choose(save);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) mActivity.getFragmentManager().findFragmentByTag("add_archive")).getDialog();
        ((EditText) dialog.findViewById(R.id.archive_label)).setText("News to read");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        ArchivedPageInfo page = ArchiveProviderHelper.getArchivedPage(mActivity.getContentResolver(), "https://news.example/");
        assertEquals("News to read", page.getTitle());
        File file = new File(page.getArchiveLocation());
        assertTrue(file.isFile());
        assertEquals(mActivity.getDir("offline", Context.MODE_PRIVATE), file.getParentFile());
        assertEquals(mActivity.getString(R.string.web_page_archived), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theOfflinePagesScreenListsOpensInATabAndRemoves() throws Exception {
        File file = archiveFile("saved.mhtml", "--b\r\nContent-Type: text/html\r\n\r\n<html></html>\r\n--b--\r\n");
        ArchiveProviderHelper.updateOnArchive(mActivity.getContentResolver(), "Saved", "https://saved.example/", null, file.getPath());
        choose(popupItem(R.id.bookmark_menu_btn, R.id.menuItemOfflinePages));
        Intent screenIntent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(WebArchivesActivity.class.getName(), screenIntent.getComponent().getClassName());
        ActivityController<WebArchivesActivity> screenController = Robolectric.buildActivity(WebArchivesActivity.class, screenIntent).setup();
        idle();
        WebArchivesActivity screen = screenController.get();
        ListView rows = ((ArchivesListFragment) screen.getFragmentManager().findFragmentById(R.id.archive_fragment_content)).getListView();
        assertEquals(1, rows.getAdapter().getCount());

        long id = rows.getItemIdAtPosition(0);
        rows.performItemClick(null, 0, id);
        mController.newIntent(shadowOf(screen).getNextStartedActivity());
        idle();
        assertEquals("file:///" + file.getPath(), shadowOf(mActivity.getCurrentWebView()).getLastLoadedUrl());

        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, id);
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.action_sheet_title).getParent()).getChildAt(1).performClick();
        // the remover runs on its own thread
        for (int i = 0; i < 500 && ArchiveProviderHelper.getArchivedPage(screen.getContentResolver(), "https://saved.example/") != null; i++) {
            Thread.sleep(10);
        }
        assertNull(ArchiveProviderHelper.getArchivedPage(screen.getContentResolver(), "https://saved.example/"));
        assertFalse(file.exists());
        screenController.pause().stop().destroy();
    }

    @Test
    public void anArchiveWithNoPartIsRefusedAndItsFileDeleted() throws Exception {
        File file = archiveFile("empty.mhtml", "--b--\r\n");

        new ArchiveDBUpdater(mActivity, "Empty", "https://empty.example/", null, file.getPath()).execute();
        idle();

        assertFalse(file.exists());
        assertNull(ArchiveProviderHelper.getArchivedPage(mActivity.getContentResolver(), "https://empty.example/"));
        assertEquals(mActivity.getString(R.string.set_web_archive_failed), ShadowToast.getTextOfLatestToast());
    }
}
