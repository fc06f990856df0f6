/*
 * Drives HtmlFilePreview under Robolectric with a VIEW intent for a plain-text content URI and
 * checks the WebView it sets up. The test sets a Russian default locale and registers windows-1251
 * bytes for the URI. It confirms the package manager resolves the intent to HtmlFilePreview, then
 * checks the loaded URL, the text encoding, the action-bar title, and that the WebViewClient
 * swallows link clicks. The @After method puts back the locale captured when the instance was
 * built, because Locale.setDefault changes the whole JVM.
 */
package com.pelvaro.media.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.pelvaro.browser.R;

import java.io.ByteArrayInputStream;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HtmlFilePreviewTest {

    /**
     * Captured at construction, before the test changes it; JUnit builds a new instance per test,
     * so each test restores the locale it found.
     */
    private final Locale mLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(mLocale);
    }

    /** Another app sends a Russian text file that is not UTF-8: it is shown as windows-1251 and its links go nowhere. */
    @Test
    public void textFromAnotherApp_shownWithDetectedCharset_linksSwallowed() throws Exception {
        // Set before buildActivity, because the activity's setup runs inside setup() below and the
        // windows-1251 encoding is checked under this locale.
        Locale.setDefault(new Locale("ru", "RU"));
        Application app = RuntimeEnvironment.getApplication();
        Uri uri = Uri.parse("content://com.example.mail.attachments/7/notes.txt");
        shadowOf(app.getContentResolver()).registerInputStream(uri,
                new ByteArrayInputStream("Привет, мир".getBytes("windows-1251")));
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

        // Returning true means the client handled the URL itself; the next assertion shows the
        // WebView did not navigate, since its last loaded URL is still the content URI.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.org/"));
        assertEquals(uri.toString(), shadow.getLastLoadedUrl());
    }
}
