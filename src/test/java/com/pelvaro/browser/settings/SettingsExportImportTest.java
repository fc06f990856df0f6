package com.pelvaro.browser.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.pelvaro.browser.BuildConfig;
import com.pelvaro.browser.MobileBrowserApplication;
import com.pelvaro.browser.PreferenceExporterActivity;
import com.pelvaro.browser.PreferenceImporterActivity;
import com.pelvaro.browser.R;
import com.pelvaro.browser.WebViewActivity;
import com.pelvaro.browser.contentprovider.BookmarkAndFeatureContentProvider;
import com.pelvaro.browser.launchdarkly.FeatureFlags;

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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** Export settings (to the mail app) and import them back, through the two activities. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MobileBrowserApplication.class, instrumentedPackages = "com.pelvaro.browser.app")
public class SettingsExportImportTest {
    private static final String MAIL_ACTION = "com.pelvaro.email.intent.action.SEND_AUTOMATIC_MESSAGE";
    private static final String MAIL_CLASS = "com.pelvaro.email.activity.SendAutomaticMessageActivity";

    private MobileBrowserApplication mApp;
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        FeatureFlags.setIsInTestMode(true);
        FeatureFlags.setTestModeReturnValue(false);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.setupContentProvider(BookmarkAndFeatureContentProvider.class, BookmarkAndFeatureContentProvider.AUTHORITY);
        mApp = (MobileBrowserApplication) RuntimeEnvironment.getApplication();
        mResolver = mApp.getContentResolver();
    }

    /** FileProvider keeps its roots in a static cache; each test has a files folder of its own. */
    public static void forgetFileProviderRoots() throws Exception {
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void installMailApp() {
        ComponentName mail = new ComponentName(BuildConfig.SECUREMAIL_PACKAGE_NAME, MAIL_CLASS);
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(MAIL_ACTION);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(mail, filter);
    }

    private int bookmarkCount(String url) {
        try (Cursor c = mResolver.query(BookmarkAndFeatureContentProvider.CONTENT_URI, new String[]{"url"},
                "url = ? AND isBookmark = 1", new String[]{url}, null)) {
            return c.getCount();
        }
    }

    /** Whether the importer is among the apps that answer a VIEW of the file. */
    private boolean importerAnswers(String uri, String type) {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(uri), type);
        for (ResolveInfo answer : mApp.getPackageManager().queryIntentActivities(view, 0)) {
            if (answer.activityInfo.name.equals(PreferenceImporterActivity.class.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void exportedSettingsGoToTheMailAppAndImportBackTheSame() throws Exception {
        forgetFileProviderRoots();
        installMailApp();
        mApp.writePopupOption(true);
        mApp.setAppTheme(2);
        mApp.setForceDarkEnabled(true);
        ContentValues bookmark = new ContentValues();
        bookmark.put("label", "Example");
        bookmark.put("url", "https://example.org/");
        bookmark.put("isBookmark", 1);
        mResolver.insert(BookmarkAndFeatureContentProvider.CONTENT_URI, bookmark);

        ActivityController<PreferenceExporterActivity> exporter =
                Robolectric.buildActivity(PreferenceExporterActivity.class).setup();
        idle();
        Intent sent = shadowOf(exporter.get()).getNextStartedActivityForResult().intent;
        assertEquals(MAIL_CLASS, sent.getComponent().getClassName());
        assertTrue(sent.getParcelableExtra(Intent.EXTRA_STREAM) instanceof Uri);
        File exported = new File(exporter.get().getFilesDir(), "pref/SecureWeb_Settings.worxweb");
        String json = new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8);

        // the mail app reports it sent the mail: success message, then the exporter closes
        shadowOf(exporter.get()).receiveResult(sent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(exporter.get().isFinishing());
        exporter.pause().stop().destroy();
        assertFalse(exported.exists());

        // the settings change, then the exported file (e.g. the mail's attachment) is opened
        mApp.writePopupOption(false);
        mApp.setAppTheme(0);
        mApp.setForceDarkEnabled(false);
        mResolver.delete(BookmarkAndFeatureContentProvider.CONTENT_URI, "url = ?", new String[]{"https://example.org/"});
        File attachment = new File(mApp.getCacheDir(), "settings.worxweb");
        Files.write(attachment.toPath(), json.getBytes(StandardCharsets.UTF_8));

        // only a settings file is offered to the importer
        assertTrue(importerAnswers("content://com.example.mail.attachments/5/SecureWeb_Settings.worxweb", "application/octet-stream"));
        assertTrue(importerAnswers("file:///sdcard/Android/data/com.example.mail/files/my.settings.worxweb", "application/octet-stream"));
        assertFalse(importerAnswers("content://com.example.mail.attachments/6/page.html", "text/html"));
        assertFalse(importerAnswers("file:///sdcard/Download/photo.png", "image/png"));
        ActivityController<PreferenceImporterActivity> importer = Robolectric.buildActivity(
                PreferenceImporterActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(attachment))).setup();
        idle();

        assertTrue(mApp.isPopupEnabled());
        assertEquals(2, mApp.getAppTheme());
        assertTrue(mApp.getForceDarkEnabled());
        assertEquals(1, bookmarkCount("https://example.org/"));
        assertEquals(WebViewActivity.class.getName(),
                shadowOf(importer.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(importer.get().isFinishing());
    }

    @Test
    public void withoutTheMailAppTheExporterSaysSoAndCloses() throws Exception {
        forgetFileProviderRoots();
        ActivityController<PreferenceExporterActivity> exporter =
                Robolectric.buildActivity(PreferenceExporterActivity.class).setup();
        idle();

        assertEquals(2, shadowOf(exporter.get()).getResultCode());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(exporter.get().isFinishing());
    }
}
