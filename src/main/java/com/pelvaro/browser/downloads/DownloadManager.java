package com.pelvaro.browser.downloads;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.pelvaro.Log;
import com.pelvaro.browser.MobileBrowserApplication;
import com.pelvaro.browser.R;
import com.pelvaro.browser.launchdarkly.FeatureFlags;
import com.pelvaro.util.Util;
import com.pelvaro.util.Credentials;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's own download manager: a request becomes a row of the download provider, and a worker
 * thread fetches the URL over HTTP (with the request's headers and, when the page's sign-in gave
 * some for the URL's origin, Basic credentials) into the request's destination file, updating the
 * row's status and byte counts as it goes. Unless the request hides it, a notification (the downloads channel) shows
 * the download while it runs and, for the "notify completed" visibilities, once it has ended. With its feature flag
 * on, the "automatically open downloaded files" setting hands a finished file to the app that views its type.
 */
public class DownloadManager {
    private static final String TAG = "DownloadManager";
    private static final int BUFFER = 8192;
    private static final int TIMEOUT_MS = 30000;
    private static final Pattern REALM = Pattern.compile("realm=\"([^\"]*)\"");

    private final ContentResolver mResolver;
    private final String mPackageName;

    public DownloadManager(ContentResolver resolver, String packageName) {
        mResolver = resolver;
        mPackageName = packageName;
    }

    public static class Request {
        private final Uri mUri;
        private final List<String[]> mHeaders = new ArrayList<>();
        private String mMimeType;
        private Uri mDestinationUri;
        private int mNotificationVisibility;

        public Request(Uri uri) {
            if (uri == null || !("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
                throw new IllegalArgumentException("Can only download HTTP/HTTPS URIs: " + uri);
            }
            mUri = uri;
        }

        public Request addRequestHeader(String header, String value) {
            mHeaders.add(new String[]{header, value});
            return this;
        }

        public Request setMimeType(String mimeType) {
            mMimeType = mimeType;
            return this;
        }

        public Request setDestinationUri(Uri uri) {
            mDestinationUri = uri;
            return this;
        }

        public Request setNotificationVisibility(int visibility) {
            mNotificationVisibility = visibility;
            return this;
        }
    }

    /** Keeps the credentials (realm to user and password) for the URL's origin, in place of those it had. */
    public void insertPasswords(HashMap<String, Credentials> passwords, String url) {
        String origin = origin(Uri.parse(url));
        for (Map.Entry<String, Credentials> entry : passwords.entrySet()) {
            mResolver.delete(Downloads.Impl.CREDENTIALS_CONTENT_URI, Downloads.Impl.COLUMN_ORIGIN + " = ? AND "
                    + Downloads.Impl.COLUMN_REALM + " = ?", new String[]{origin, entry.getKey()});
            ContentValues values = new ContentValues();
            values.put(Downloads.Impl.COLUMN_ORIGIN, origin);
            values.put(Downloads.Impl.COLUMN_REALM, entry.getKey());
            values.put(Downloads.Impl.COLUMN_USER, entry.getValue().getUser());
            values.put(Downloads.Impl.COLUMN_PASSWORD, entry.getValue().getPass());
            mResolver.insert(Downloads.Impl.CREDENTIALS_CONTENT_URI, values);
        }
    }

    public static void clearCredentials(ContentResolver resolver) {
        resolver.delete(Downloads.Impl.CREDENTIALS_CONTENT_URI, null, null);
    }

    /** Records the request and starts fetching it; returns the download's id. */
    public long enqueue(Request request) {
        File destination = new File(request.mDestinationUri.getPath());
        ContentValues values = new ContentValues();
        values.put(Downloads.Impl.COLUMN_URI, request.mUri.toString());
        values.put(Downloads.Impl.COLUMN_MIME_TYPE, request.mMimeType);
        values.put(Downloads.Impl.COLUMN_FILE_NAME, destination.getPath());
        values.put(Downloads.Impl.COLUMN_TITLE, destination.getName());
        values.put(Downloads.Impl.COLUMN_STATUS, Downloads.Impl.STATUS_PENDING);
        values.put(Downloads.Impl.COLUMN_VISIBILITY, request.mNotificationVisibility);
        values.put(Downloads.Impl.COLUMN_LAST_MODIFICATION, System.currentTimeMillis());
        Uri row = mResolver.insert(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, values);
        final long id = ContentUris.parseId(row);
        new Thread(() -> download(id, request, destination), "Download-" + id).start();
        return id;
    }

    private void download(long id, Request request, File destination) {
        Uri row = ContentUris.withAppendedId(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, id);
        HttpURLConnection connection = null;
        try {
            connection = open(request, null);
            int code = connection.getResponseCode();
            Matcher realm = REALM.matcher(String.valueOf(connection.getHeaderField("WWW-Authenticate")));
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED && realm.find()) {
                // answer once with the pair kept for the realm the challenge names
                connection.disconnect();
                connection = open(request, realm.group(1));
                code = connection.getResponseCode();
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            long total = connection.getContentLengthLong();
            update(row, Downloads.Impl.STATUS_RUNNING, total, 0);
            showNotification(id, request, destination, Downloads.Impl.STATUS_RUNNING);
            File parent = destination.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(destination)) {
                byte[] buffer = new byte[BUFFER];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                }
            }
            // the notification first: a row that has ended has its notification
            showNotification(id, request, destination, Downloads.Impl.STATUS_SUCCESS);
            openIfSet(request, destination);
            update(row, Downloads.Impl.STATUS_SUCCESS, total < 0 ? done : total, done);
            Log.d(TAG, "Download " + id + " done, " + done + " bytes");
        } catch (IOException e) {
            Log.e(TAG, "Download " + id + " failed: " + e.getMessage());
            showNotification(id, request, destination, Downloads.Impl.STATUS_FAILED);
            update(row, Downloads.Impl.STATUS_FAILED, -1, 0);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void openIfSet(Request request, File destination) {
        MobileBrowserApplication app = (MobileBrowserApplication) MobileBrowserApplication.getCurrentApplicationContext();
        if (!FeatureFlags.isAutomaticallyOpenDownloadedFiles() || !app.isAutomaticallyOpenDownloadFiles()) {
            return;
        }
        Intent view = viewIntent(app, destination, request.mMimeType);
        view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            app.startActivity(view);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No app opens " + destination.getName());
        }
    }

    /** A VIEW of a downloaded file, handed out through the app's FileProvider. */
    public static Intent viewIntent(android.content.Context context, File file, String mimeType) {
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(FileProvider.getUriForFile(context, MobileBrowserApplication.FILE_PROVIDER_AUTHORITY, file), mimeType);
        view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return view;
    }

    private void update(Uri row, int status, long total, long current) {
        ContentValues values = new ContentValues();
        values.put(Downloads.Impl.COLUMN_STATUS, status);
        values.put(Downloads.Impl.COLUMN_TOTAL_BYTES, total);
        values.put(Downloads.Impl.COLUMN_CURRENT_BYTES, current);
        values.put(Downloads.Impl.COLUMN_LAST_MODIFICATION, System.currentTimeMillis());
        mResolver.update(row, values, null, null);
    }

    /** Visibilities as in android.app.DownloadManager.Request: 1 and 3 keep a notification once the download has ended, 2 shows none. */
    private void showNotification(long id, Request request, File destination, int status) {
        int visibility = request.mNotificationVisibility;
        boolean running = status == Downloads.Impl.STATUS_RUNNING;
        if (visibility == 2 || (running && visibility == 3)) {
            return;
        }
        android.content.Context context = MobileBrowserApplication.getCurrentApplicationContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        if (!running && visibility != 1 && visibility != 3) {
            manager.cancel(TAG, (int) id);
            return;
        }
        Notification notification = new Notification.Builder(context, Util.getDownloadNotificationChannelId())
                .setSmallIcon(running ? android.R.drawable.stat_sys_download : android.R.drawable.stat_sys_download_done)
                .setContentTitle(destination.getName())
                .setContentText(context.getString(running ? R.string.download_status_running
                        : status == Downloads.Impl.STATUS_SUCCESS ? R.string.download_status_done : R.string.download_status_failed))
                .setOngoing(running)
                .build();
        manager.notify(TAG, (int) id, notification);
    }

    private HttpURLConnection open(Request request, String realm) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.mUri.toString()).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        for (String[] header : request.mHeaders) {
            connection.addRequestProperty(header[0], header[1]);
        }
        String authorization = basicAuthorization(request.mUri, realm);
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        return connection;
    }

    /** The origin's first kept pair, or the one kept for the realm when one is given. */
    private String basicAuthorization(Uri uri, String realm) {
        try (Cursor c = mResolver.query(Downloads.Impl.CREDENTIALS_CONTENT_URI,
                new String[]{Downloads.Impl.COLUMN_USER, Downloads.Impl.COLUMN_PASSWORD},
                Downloads.Impl.COLUMN_ORIGIN + " = ?" + (realm == null ? "" : " AND " + Downloads.Impl.COLUMN_REALM + " = ?"),
                realm == null ? new String[]{origin(uri)} : new String[]{origin(uri), realm}, null)) {
            if (c != null && c.moveToFirst() && !TextUtils.isEmpty(c.getString(0))) {
                String pair = c.getString(0) + ":" + c.getString(1);
                return "Basic " + Base64.encodeToString(pair.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            }
        }
        return null;
    }

    private static String origin(Uri uri) {
        return uri.getScheme() + "://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
    }
}
