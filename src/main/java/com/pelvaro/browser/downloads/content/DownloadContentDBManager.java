/*
 * Records a file that is already fully downloaded as one row of the download provider. The path,
 * title, MIME type and sizes are taken from the file, and the new row's id is parsed from the URI
 * the insert returns. Only the application context is kept, so holding this manager does not hold
 * an activity.
 */
package com.pelvaro.browser.downloads.content;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.pelvaro.browser.downloads.Downloads;

import java.io.File;

/**
 * Records downloads that the page itself handed over (blob: URLs) as finished rows of the
 * download provider.
 */
public class DownloadContentDBManager {
    private final Context mContext;

    public DownloadContentDBManager(Context context) {
        mContext = context.getApplicationContext();
    }

    /** Returns the new row's id, or -1. */
    public long addCompletedDownload(String sourceUrl, File file, String mimeType) {
        ContentValues values = new ContentValues();
        values.put(Downloads.Impl.COLUMN_URI, sourceUrl);
        values.put(Downloads.Impl.COLUMN_MIME_TYPE, mimeType);
        // The full path goes into the file name column, which DownloadList reads to open or delete
        // the file; the bare name goes into the title, which the list shows.
        values.put(Downloads.Impl.COLUMN_FILE_NAME, file.getPath());
        values.put(Downloads.Impl.COLUMN_TITLE, file.getName());
        values.put(Downloads.Impl.COLUMN_STATUS, Downloads.Impl.STATUS_SUCCESS);
        // Total and current bytes are both the file's length, so the row reads as fully
        // transferred. File.length gives 0 for a missing file.
        values.put(Downloads.Impl.COLUMN_TOTAL_BYTES, file.length());
        values.put(Downloads.Impl.COLUMN_CURRENT_BYTES, file.length());
        values.put(Downloads.Impl.COLUMN_LAST_MODIFICATION, System.currentTimeMillis());
        Uri row = mContext.getContentResolver().insert(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, values);
        // insert gives null when the provider adds no row, and that case is reported as -1.
        return row == null ? -1 : ContentUris.parseId(row);
    }

    public Context getContext() {
        return mContext;
    }
}
