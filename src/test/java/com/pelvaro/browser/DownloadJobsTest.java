package com.pelvaro.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelvaro.browser.contentprovider.BookmarkAndFeatureContentProvider;
import com.pelvaro.browser.downloads.DownloadManager;
import com.pelvaro.browser.downloads.DownloadProvider;
import com.pelvaro.browser.downloads.Downloads;
import com.pelvaro.browser.downloads.JavaScriptInterface;
import com.pelvaro.browser.downloadsui.DownloadList;
import com.pelvaro.browser.launchdarkly.FeatureFlags;
import com.pelvaro.browser.launchdarkly.LaunchDarklyFeatures;
import com.pelvaro.browser.settings.SettingsExportImportTest;
import com.pelvaro.stubs.agent.MamAgentProvider;
import com.pelvaro.unleash.ServedFlags;
import com.pelvaro.util.Credentials;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Downloads: from a page (served by a loopback server), blob: URLs, the downloads screen, and the
 * download credentials cleared with the browsing data. Policies: http downloads need a confirmation, and one
 * host is blocked. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MobileBrowserApplication.class, instrumentedPackages = "com.pelvaro.browser.app")
public class DownloadJobsTest {
    private static final String UA = "Mozilla/5.0 (DownloadJobsTest)";
    private final MockWebServer mServer = new MockWebServer();
    private ActivityController<WebViewActivity> mController;
    private WebViewActivity mActivity;

    @Before
    public void setUp() throws Exception {
        FeatureFlags.setIsInTestMode(true);
        FeatureFlags.setTestModeReturnValue(false);
        WebViewActivity.setIsInTestMode(true);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        mServer.start();
        Robolectric.setupContentProvider(BookmarkAndFeatureContentProvider.class, BookmarkAndFeatureContentProvider.AUTHORITY);
        Robolectric.setupContentProvider(DownloadProvider.class, Downloads.AUTHORITY);
        MamAgentProvider agent = Robolectric.setupContentProvider(MamAgentProvider.class, MamAgentProvider.AUTHORITY);
        Bundle account = new Bundle();
        account.putString("accountType", "MDX");
        agent.call("putAccount", null, account);
        Bundle info = new Bundle();
        info.putString("Policies", "<policies><DisableHttpTrafficForDownload>true</DisableHttpTrafficForDownload>"
                + "<WorxWebURLRestrictions>-http://blocked.example*</WorxWebURLRestrictions></policies>");
        agent.call("putAppInfo", RuntimeEnvironment.getApplication().getPackageName(), info);
        mController = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(mServer.url("/docs/").toString()))).setup();
        idle();
        mActivity = mController.get();
    }

    @After
    public void tearDown() throws Exception {
        mController.pause().stop().destroy();
        ShadowPausedAsyncTask.reset();
        WebViewClientBase.clearCredentials();
        FeatureFlags.setTestModeReturnValue(false);
        ServedFlags.clear();
        mServer.shutdown();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Cursor downloads() {
        return mActivity.getContentResolver().query(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI,
                new String[]{Downloads.Impl.COLUMN_STATUS, Downloads.Impl.COLUMN_FILE_NAME, Downloads.Impl.COLUMN_TITLE},
                null, null, null);
    }

    /** The download's row once it has ended (its worker is a real thread), or its last state after 5 s. */
    private Cursor endedDownload() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            Cursor c = downloads();
            if (c.moveToFirst() && Downloads.Impl.isStatusCompleted(c.getInt(0))) {
                return c;
            }
            c.close();
            Thread.sleep(10);
        }
        Cursor c = downloads();
        c.moveToFirst();
        return c;
    }

    private static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private File downloadFolder() {
        return mActivity.getDir("downloads", Context.MODE_PRIVATE);
    }

    /** The page's sign-in challenge (stored credentials not to be used), answered as the user. */
    private void signIn(WebView tab, String realm, String user, String password) {
        ((WiWebViewClient) shadowOf(tab).getWebViewClient()).onReceivedHttpAuthRequest(tab, new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
            }
        }, mServer.getHostName(), realm);
        idle();
        AlertDialog signIn = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) signIn.findViewById(R.id.username)).setText(user);
        ((EditText) signIn.findViewById(R.id.password)).setText(password);
        signIn.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The page's link to the file, confirmed (http:// with DisableHttpTrafficForDownload). */
    private void startDownload(WebView tab, String path, String name, String mimeType) {
        shadowOf(tab).getDownloadListener().onDownloadStart(mServer.url(path).toString(), UA,
                "attachment; filename=" + name + ";", mimeType, -1);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String basic(String pair) {
        return "Basic " + Base64.encodeToString(pair.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Test
    public void aLinkedFileIsFetchedWithTheCookiesUserAgentAndSignInIntoTheDownloadFolder() throws Exception {
        WebView tab = mActivity.getCurrentWebView();
        String page = mServer.url("/docs/").toString();
        // the page's cookie and its sign-in, as the user gave them
        CookieManager.getInstance().setCookie(page, "session=abc");
        signIn(tab, "Staff", "alice", "s3cret");

        mServer.enqueue(new MockResponse().setBody("quarterly report"));
        startDownload(tab, "/docs/report", "report.pdf", "application/pdf");
        RecordedRequest request = mServer.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/docs/report", request.getPath());
        assertEquals("session=abc", request.getHeader("Cookie"));
        assertEquals(UA, request.getHeader("User-Agent"));
        assertEquals(basic("alice:s3cret"), request.getHeader("Authorization"));
        try (Cursor row = endedDownload()) {
            assertEquals(Downloads.Impl.STATUS_SUCCESS, row.getInt(0));
            File file = new File(row.getString(1));
            assertEquals(new File(downloadFolder(), "report.pdf").getCanonicalFile(), file.getCanonicalFile());
            assertEquals("quarterly report", text(file));
        }
        android.app.Notification shown = shadowOf((android.app.NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("report.pdf", shadowOf(shown).getContentTitle());
        assertEquals(mActivity.getString(R.string.download_status_done), shadowOf(shown).getContentText());

        // the site's password changed: the next download sends the new pair
        signIn(tab, "Staff", "alice", "n3w");
        mServer.enqueue(new MockResponse().setBody("minutes"));
        startDownload(tab, "/docs/minutes", "minutes.pdf", "application/pdf");
        assertEquals(basic("alice:n3w"), mServer.takeRequest(5, TimeUnit.SECONDS).getHeader("Authorization"));
    }

    @Test
    public void aChallengedDownloadAnswersWithThePairOfTheRealmNamed() throws Exception {
        WebView tab = mActivity.getCurrentWebView();
        signIn(tab, "Harbour archive", "ada", "tide");
        signIn(tab, "Chart room", "cy", "compass");

        mServer.enqueue(new MockResponse().setResponseCode(401).setHeader("WWW-Authenticate", "Basic realm=\"Harbour archive\""));
        mServer.enqueue(new MockResponse().setBody("logbook"));
        startDownload(tab, "/archive/log", "log.txt", "text/plain");
        mServer.takeRequest(5, TimeUnit.SECONDS);
        assertEquals(basic("ada:tide"), mServer.takeRequest(5, TimeUnit.SECONDS).getHeader("Authorization"));
        try (Cursor row = endedDownload()) {
            assertEquals(Downloads.Impl.STATUS_SUCCESS, row.getInt(0));
        }
    }

    @Test
    public void aBlockedDownloadUrlIsRefused() {
        shadowOf(mActivity.getCurrentWebView()).getDownloadListener().onDownloadStart("http://blocked.example/file.zip", UA,
                null, "application/zip", 10);
        idle();

        assertEquals(mActivity.getString(R.string.blockedDownloadToast), ShadowToast.getTextOfLatestToast());
        try (Cursor c = downloads()) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void aBlobIsReadByThePageAndSavedThroughBlobSupport() throws Exception {
        FeatureFlags.setTestModeReturnValue(true);
        mActivity.addTab("https://app.example/", false);
        idle();
        WebView tab = mActivity.getCurrentWebView();

        shadowOf(tab).getDownloadListener().onDownloadStart("blob:https://app.example/5f1c", UA, null, "text/plain", 5);
        idle();
        assertTrue(shadowOf(tab).getLastLoadedUrl().startsWith("javascript:"));
        assertTrue(shadowOf(tab).getLastLoadedUrl().contains("blob:https://app.example/5f1c"));
        // the page's script hands the blob over as a data URL
        ((JavaScriptInterface) shadowOf(tab).getJavascriptInterface("BlobSupport"))
                .getBase64FromBlobData("data:text/plain;base64,aGVsbG8=", "text/plain");

        try (Cursor row = downloads()) {
            assertTrue(row.moveToFirst());
            assertEquals(Downloads.Impl.STATUS_SUCCESS, row.getInt(0));
            File file = new File(row.getString(1));
            assertEquals(downloadFolder().getCanonicalFile(), file.getParentFile().getCanonicalFile());
            assertEquals("hello", text(file));
        }
    }

    @Test
    public void theDownloadsScreenFollowsADownloadOpensTheFinishedFileAndRemovesIt() throws Exception {
        SettingsExportImportTest.forgetFileProviderRoots();
        startDownload(mActivity.getCurrentWebView(), "/docs/notes", "notes.txt", "text/plain");   // the server answers later
        mActivity.findViewById(R.id.bookmark_menu_btn).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menuItemDownloads));
        idle();
        Intent screenIntent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(DownloadList.class.getName(), screenIntent.getComponent().getClassName());
        ActivityController<DownloadList> screenController = Robolectric.buildActivity(DownloadList.class, screenIntent).setup();
        DownloadList screen = screenController.get();
        ListView rows = screen.findViewById(R.id.download_list);
        assertEquals(1, rows.getAdapter().getCount());
        TextView status = (TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.download_status);
        assertEquals(mActivity.getString(R.string.download_status_pending), status.getText().toString());

        mServer.enqueue(new MockResponse().setBody("notes"));
        endedDownload().close();
        idle();
        status = (TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.download_status);
        assertEquals(mActivity.getString(R.string.download_status_done), status.getText().toString());
        File file = new File(downloadFolder(), "notes.txt");

        long id = rows.getItemIdAtPosition(0);
        rows.performItemClick(null, 0, id);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("text/plain", opened.getType());
        assertEquals("content://" + MobileBrowserApplication.FILE_PROVIDER_AUTHORITY + "/downloads/notes.txt", opened.getDataString());

        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, id);
        assertEquals(0, rows.getAdapter().getCount());
        assertFalse(file.exists());
        screenController.pause().stop().destroy();
        SettingsExportImportTest.forgetFileProviderRoots();
    }

    @Test
    public void aFinishedDownloadIsOpenedWhenOpenDownloadedFilesIsOn() throws Exception {
        SettingsExportImportTest.forgetFileProviderRoots();
        ServedFlags.serveOn(mActivity, mServer, LaunchDarklyFeatures.Features.AUTOMATICALLY_OPEN_DOWNLOADED_FILES.getKey());
        WebViewActivity.getBrowserApplication().writeAutomaticallyOpenDownloadFiles(true);
        mServer.enqueue(new MockResponse().setBody("minutes"));

        shadowOf(mActivity.getCurrentWebView()).getDownloadListener().onDownloadStart(mServer.url("/docs/minutes").toString(), UA,
                "attachment; filename=minutes.txt;", "text/plain", 7);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        try (Cursor row = endedDownload()) {
            assertEquals(Downloads.Impl.STATUS_SUCCESS, row.getInt(0));
        }

        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("text/plain", opened.getType());
        assertEquals("content://" + MobileBrowserApplication.FILE_PROVIDER_AUTHORITY + "/downloads/minutes.txt", opened.getDataString());
        SettingsExportImportTest.forgetFileProviderRoots();
    }

    @Test
    public void clearingTheBrowsingDataClearsTheDownloadCredentials() {
        HashMap<String, Credentials> signIn = new HashMap<>();
        signIn.put("Staff", new Credentials("alice", "s3cret", true));
        new DownloadManager(mActivity.getContentResolver(), mActivity.getPackageName()).insertPasswords(signIn, "https://intranet.example/file");

        Cleanup.clearEntireData(mActivity.getContentResolver());

        try (Cursor c = mActivity.getContentResolver().query(Downloads.Impl.CREDENTIALS_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }
}
