package com.pelvaro.browser;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.pelvaro.Log;
import com.pelvaro.browser.bookmark.WebAddress;
import com.pelvaro.browser.downloads.DownloadManager;
import com.pelvaro.util.Credentials;
import com.pelvaro.util.Util;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class WebViewDownloadManager {
    private static final String TAG = "WebViewDownloadManager";
    private static final String DOWNLOAD_DIRECTORY = "downloads";

    /**
     * Entry point; every download goes through the confirmation check below.
     */
    static void startDownload(String url, String mimeType, String userAgent, String contentDisposition, final Context context) {
        downloadRequestAlertDialog(context, url, userAgent, contentDisposition, mimeType);
    }

    private static void downloadRequestAlertDialog(final Context context, final String url, final String userAgent, final String contentDisposition, final String mimeType) {
        // Only the Yes button starts the download; No just cancels the dialog.
        if (url.startsWith("http://") && WebViewActivity.getBrowserApplication().disableHttpTraffic()) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context, R.style.AlertDialogTheme);
            builder.setTitle(R.string.security_warning);
            builder.setMessage(R.string.file_download_warning_message);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            // Setting Positive Yes Button
            builder.setPositiveButton(android.R.string.yes, (di, which) -> {
                // An IOException, for example from resolving the download folder's canonical path,
                // shows a failure toast and is logged instead of being thrown.
                try {
                    downloadRequest(context, url, userAgent, contentDisposition, mimeType);
                } catch (IOException e) {
                    UserAlert.showToast(context, R.string.downloadFailed);
                    Log.e(TAG, e.getMessage());
                }
            });

            // Setting Negative No Button
            builder.setNegativeButton(android.R.string.no, (di, which) -> di.cancel());
            builder.show();
        } else {
            try {
                downloadRequest(context, url, userAgent, contentDisposition, mimeType);
            } catch (IOException e) {
                UserAlert.showToast(context, R.string.downloadFailed);
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Downloads a specified url
     *
     * @param context            application context of current activity
     * @param url                download URL
     * @param userAgent          to be used for the request
     * @param contentDisposition header value to generate a file name for a download
     * @param mimeType           To guess the extension for the file when Content-Disposition header is absent
     * @throws IOException - Please handle the exception while calling this method using try/catch statement.
     */
    private static void downloadRequest(Context context, String url, String userAgent, final String contentDisposition, String mimeType) throws IOException {
        DownloadManager.Request request;
        try {
            final WebAddress webAddress = new WebAddress(url);

            // A WebAddress state of 0 ends the download with a failure toast before any request is
            // built.
            if (webAddress.getState() == 0) {
                UserAlert.showToast(context, R.string.downloadFailed);
                return;
            }

            // Only the path is escaped; host, scheme and query keep their original form.
            webAddress.setPath(encodePath(webAddress.getPath()));

            String addressString = webAddress.toString();
            request = new DownloadManager.Request(Uri.parse(addressString));
        } catch (java.lang.IllegalArgumentException e) {
            UserAlert.showToast(context, R.string.downloadFailed);
            // Concatenating with "" means a null message is logged as the text "null".
            Log.e(TAG, "" + e.getMessage());
            return;
        }

        // Cookies are looked up with the original url, not the escaped address.
        String cookies = CookieManager.getInstance().getCookie(url);
        if (!Util.isNullOrEmptyString(cookies)) {
            request.addRequestHeader("Cookie", cookies);
        }

        if (!Util.isNullOrEmptyString(mimeType)) {
            request.setMimeType(mimeType);
        }

        if (!Util.isNullOrEmptyString(userAgent)) {
            request.addRequestHeader("User-Agent", userAgent);
        }
        // Removal of last extra char from contentDisposition.

        String normalizedContentDisposition = (TextUtils.isEmpty(contentDisposition) || !contentDisposition.endsWith(";")) ?
                contentDisposition : contentDisposition.substring(0, contentDisposition.length() - 1);
        // A single trailing semicolon is removed first, so "attachment; filename=a.pdf;" becomes
        // "attachment; filename=a.pdf". A null or empty value passes through unchanged.
        String filename = Util.guessFileName(url, normalizedContentDisposition, mimeType);
        // The destination is the canonical path of the user's download folder with the guessed
        // file name appended.
        request.setDestinationUri(Uri.withAppendedPath(Uri.fromFile(new File(getUserDownloadDirectory(context).getCanonicalPath())), filename));
        request.setNotificationVisibility(1);

        // The scheme is added only after the request is built, so it affects the origin lookup and
        // the log, not the download address.
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            url = "http://" + url;

        Uri uri = Uri.parse(url);
        // Uri.getPort returns -1 when the URL has no explicit port, giving for example
        // "example.com:-1" before the scheme is combined in.
        String origin = uri.getHost() + ":" + uri.getPort();
        origin = Util.getSchemeHostPort(origin, uri.getScheme());

        HashMap<String, Credentials> passwords = null;
        // Credentials are keyed by origin in the shared static map; passwords stays null when the
        // origin is empty or has no entry.
        if (!TextUtils.isEmpty(origin)) {
            passwords = WebViewClientBase.sCredentials.get(origin);
        }

        Log.d(TAG, "Enqueing download for url=" + url);
        UserAlert.showToast(context, R.string.startingDownloadToast);
        DownloadManager httpDownloadManager = new DownloadManager(citrix.android.content.Context.getContentResolver(context), citrix.android.content.Context.getPackageName(context));
        if (passwords != null) {
            // Credentials are inserted before enqueue, so they are stored by the time the request
            // is queued.
            httpDownloadManager.insertPasswords(passwords, url);
        }
        httpDownloadManager.enqueue(request);
    }

    /**
     * Returns the private application directory where downloaded files are stored.
     * On shared devices a per-user subdirectory is created and returned.
     */
    public static File getUserDownloadDirectory(Context context) {
        // Base folder is the app-private "downloads" directory.
        File userDownloadDirectory = citrix.android.content.Context.getDir(context, DOWNLOAD_DIRECTORY, Context.MODE_PRIVATE);

        if (Util.isSharedDevice(context)) {
            // Each user gets a subfolder named by a hash of their identity. The mkdir result is
            // ignored, so an existing folder is simply reused.
            File dir = new File(userDownloadDirectory, Util.getHashString(Util.getCurrentUser(context)));
            dir.mkdir();
            return dir;
        }
        return userDownloadDirectory;
    }

    /**
     * Only '[', ']' and '|' are escaped, using lowercase hex from Integer.toHexString: "a[1]|b"
     * becomes "a%5b1%5d%7cb". Other characters are copied unchanged.
     */
    private static String encodePath(String path) {
        char[] chars = path.toCharArray();

        StringBuilder builder = new StringBuilder("");
        for (char c : chars) {
            if (c == '[' || c == ']' || c == '|') {
                builder.append('%');
                builder.append(Integer.toHexString(c));
            } else {
                builder.append(c);
            }
        }

        return builder.toString();
    }
}
