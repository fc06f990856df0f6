package com.pelvaro.media.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.pelvaro.browser.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HtmlFilePreviewTest {

    private final Locale mLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(mLocale);
    }

    /** The mail app's attachments, handed out as its provider does: a descriptor of the file. */
    public static class Attachments extends ContentProvider {
        static File sFile;

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(sFile, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "text/plain";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** Another app sends a Russian text file that is not UTF-8: it is shown as windows-1251 and its links go nowhere. */
    @Test
    public void textFromAnotherApp_shownWithDetectedCharset_linksSwallowed() throws Exception {
        Locale.setDefault(new Locale("ru", "RU"));
        Application app = RuntimeEnvironment.getApplication();
        Uri uri = Uri.parse("content://com.example.mail.attachments/7/notes.txt");
        Attachments.sFile = new File(app.getCacheDir(), "notes.txt");
        Files.write(Attachments.sFile.toPath(), "Привет, мир".getBytes("windows-1251"));
        Robolectric.setupContentProvider(Attachments.class, uri.getAuthority());
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/plain")
                .putExtra(Intent.EXTRA_TITLE, "notes.txt");

        assertTrue(app.getPackageManager().queryIntentActivities(intent, 0).stream()
                .anyMatch(info -> HtmlFilePreview.class.getName().equals(info.activityInfo.name)));
        HtmlFilePreview preview = Robolectric.buildActivity(HtmlFilePreview.class, intent).setup().get();

        WebView webView = preview.findViewById(R.id.htmlViewer);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(uri.toString(), shadow.getLastLoadedUrl());
        assertEquals("windows-1251", webView.getSettings().getDefaultTextEncodingName());
        assertEquals("notes.txt", preview.getSupportActionBar().getTitle());

        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.org/"));
        assertEquals(uri.toString(), shadow.getLastLoadedUrl());
    }
}
