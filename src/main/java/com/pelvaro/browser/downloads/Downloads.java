package com.pelvaro.browser.downloads;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The contract of the app's download provider (DownloadProvider).
 */
public final class Downloads {
    public static final String AUTHORITY = "com.pelvaro.browser.downloads";

    private Downloads() {
    }

    public static final class Impl implements BaseColumns {
        public static final Uri ALL_DOWNLOADS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/all_downloads");
        public static final Uri CREDENTIALS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/credentials");

        public static final String TABLE = "downloads";
        public static final String COLUMN_URI = "uri";
        public static final String COLUMN_MIME_TYPE = "mimetype";
        public static final String COLUMN_FILE_NAME = "_data";
        public static final String COLUMN_TITLE = "title";
        public static final String COLUMN_STATUS = "status";
        public static final String COLUMN_TOTAL_BYTES = "total_bytes";
        public static final String COLUMN_CURRENT_BYTES = "current_bytes";
        public static final String COLUMN_VISIBILITY = "visibility";
        public static final String COLUMN_LAST_MODIFICATION = "lastmod";

        /** A value inserted under this key is the count of started screens, not a download. */
        public static final String COLUMN_MIGRATION = "migration";

        public static final String CREDENTIALS_TABLE = "credentials";
        public static final String COLUMN_ORIGIN = "origin";
        public static final String COLUMN_REALM = "realm";
        public static final String COLUMN_USER = "user";
        public static final String COLUMN_PASSWORD = "password";

        public static final int STATUS_PENDING = 190;
        public static final int STATUS_RUNNING = 192;
        public static final int STATUS_SUCCESS = 200;
        public static final int STATUS_FAILED = 400;

        private Impl() {
        }

        public static boolean isStatusCompleted(int status) {
            return status >= STATUS_SUCCESS;
        }
    }
}
