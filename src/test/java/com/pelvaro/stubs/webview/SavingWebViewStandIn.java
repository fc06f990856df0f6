package com.pelvaro.stubs.webview;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Test stand-in for the WebView renderer's "save page" (WebView.saveWebArchive), which Robolectric's WebView leaves
 * undone: it writes the tab's loaded URL and title as a one-part MHTML file (the renderer's layout: headers, then
 * each part between "--" boundary lines, then the closing boundary) and, as the renderer does, hands the file's path
 * to the callback on the main thread (null when the file could not be written). Use with
 * {@code @Config(shadows = SavingWebViewStandIn.class)}.
 */
@Implements(WebView.class)
public class SavingWebViewStandIn extends ShadowWebView {
    private static final String BOUNDARY = "----MultipartBoundary--standin----";

    @Implementation
    protected void saveWebArchive(String basename, boolean autoname, ValueCallback<String> callback) {
        String url = getUrl();
        String mhtml = "From: <Saved by the WebView stand-in>\r\n"
                + "Snapshot-Content-Location: " + url + "\r\n"
                + "Subject: " + getTitle() + "\r\n"
                + "MIME-Version: 1.0\r\n"
                + "Content-Type: multipart/related; type=\"text/html\"; boundary=\"" + BOUNDARY + "\"\r\n\r\n"
                + "--" + BOUNDARY + "\r\n"
                + "Content-Type: text/html\r\n"
                + "Content-Location: " + url + "\r\n\r\n"
                + "<html><head><title>" + getTitle() + "</title></head><body>" + url + "</body></html>\r\n"
                + "--" + BOUNDARY + "--\r\n";
        String saved = basename;
        try (FileOutputStream out = new FileOutputStream(basename)) {
            out.write(mhtml.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            saved = null;
        }
        final String path = saved;
        new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(path));
    }
}
