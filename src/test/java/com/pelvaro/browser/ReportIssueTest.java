/*
 * A single Robolectric test starts the main browser on a view intent, writes a log file, registers
 * a mail activity for send intents and creates the manifest's FileProvider, then calls
 * reportIssue. It polls until the send intent starts, then checks the subject, that the attachment
 * URI belongs to the FileProvider's authority, and that the zip the provider names holds the log
 * under its own name. tearDown ends the activity, resets the async executor and clears
 * FileProvider's cached roots.
 */
package com.pelvaro.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import com.pelvaro.browser.launchdarkly.FeatureFlags;
import com.pelvaro.browser.settings.SettingsExportImportTest;
import com.pelvaro.tnpscommon.RatingTriggerManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** "Report an issue" (the rating dialog's link) mails the zipped logs from the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MobileBrowserApplication.class, instrumentedPackages = "com.pelvaro.browser.app")
public class ReportIssueTest {
    /**
     * Must equal the manifest's FileProvider authority, since the provider is looked up and the
     * attachment checked by this string.
     */
    private static final String AUTHORITY = "com.pelvaro.browser.zipfileprovider";
    private ActivityController<WebViewActivity> mController;

    @After
    public void tearDown() throws Exception {
        // The test always sets mController, so tearDown does not check it for null.
        mController.pause().stop().destroy();
        ShadowPausedAsyncTask.reset();
        SettingsExportImportTest.forgetFileProviderRoots();   // each test has a files folder of its own
    }

    @Test
    public void theLogsGoToTheMailAppZippedAsAnAttachment() throws Exception {
        // Flags answer false, the browser runs in test mode and async tasks run inline, as the
        // main screen tests set up.
        FeatureFlags.setIsInTestMode(true);
        FeatureFlags.setTestModeReturnValue(false);
        WebViewActivity.setIsInTestMode(true);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        mController = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/"))).setup();
        shadowOf(Looper.getMainLooper()).idle();
        WebViewActivity activity = mController.get();
        // Written before the report so it is inside the zip; its name and text are checked below.
        Files.write(new File(activity.getFilesDir(), "browser.log").toPath(), "page loaded".getBytes(StandardCharsets.UTF_8));
        // a mail app (another app) takes mails to send
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.ComposeActivity");
        // Adds a mail activity whose filter accepts send intents of the default category and
        // message/rfc822 type, so the report's send intent has an app to resolve to.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("message/rfc822");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mail, filter);
        // the manifest's FileProvider, as declared (Robolectric starts no manifest providers)
        Robolectric.buildContentProvider(FileProvider.class).create(
                activity.getPackageManager().resolveContentProvider(AUTHORITY, PackageManager.GET_META_DATA));

        // Starts the report as the rating dialog's link would.
        RatingTriggerManager.getInstance().reportIssue();

        Intent sent = null;
        // Up to 500 rounds of 10 ms, about 5 seconds: each round idles the main looper so the zip
        // thread's result can post back, then looks for the started intent.
        for (int i = 0; i < 500 && sent == null; i++) {   // the logs are zipped on a thread of their own
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            sent = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(sent);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(activity.getString(R.string.report_issue_subject), sent.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri attachment = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(AUTHORITY, attachment.getAuthority());
        String name;
        // The FileProvider answers with the attachment's display name, which is the zip's file
        // name.
        try (Cursor served = activity.getContentResolver().query(attachment, null, null, null, null)) {
            served.moveToFirst();
            name = served.getString(served.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
        }
        // The zip lies directly in the files folder under that name; only its first entry is read.
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(activity.getFilesDir(), name)))) {
            ZipEntry entry = zip.getNextEntry();
            assertEquals("browser.log", entry.getName());
            assertEquals("page loaded", new String(zip.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
