package com.pelvaro.browser.downloadsui;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.pelvaro.Log;
import com.pelvaro.browser.BaseActivity;
import com.pelvaro.browser.R;
import com.pelvaro.browser.downloads.DownloadManager;
import com.pelvaro.browser.downloads.Downloads;

import java.io.File;

/**
 * The downloads screen: every download with its state, newest first. A tap opens a finished download
 * (VIEW of its file, through the app's FileProvider); a long press removes the download and its file.
 */
public class DownloadList extends BaseActivity {
    private static final String TAG = "DownloadList";
    private SimpleCursorAdapter mAdapter;

    @Override
    protected void ctx_onCreate(Bundle savedInstanceState) {
        super.ctx_onCreate(savedInstanceState);
        setContentView(R.layout.download_list);
        setTitle(R.string.strDownloads);

        mAdapter = new SimpleCursorAdapter(this, R.layout.download_item, null,
                new String[]{Downloads.Impl.COLUMN_TITLE, Downloads.Impl.COLUMN_STATUS},
                new int[]{R.id.download_title, R.id.download_status}, CursorAdapter.FLAG_AUTO_REQUERY);
        mAdapter.setViewBinder((view, cursor, column) -> {
            if (view.getId() == R.id.download_status) {
                ((TextView) view).setText(statusText(cursor.getInt(column)));
                return true;
            }
            return false;
        });
        ListView list = (ListView) findViewById(R.id.download_list);
        list.setEmptyView(findViewById(R.id.download_empty));
        list.setAdapter(mAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> open(id));
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            remove(id);
            return true;
        });
        reload();
    }

    private int statusText(int status) {
        switch (status) {
            case Downloads.Impl.STATUS_PENDING:
                return R.string.download_status_pending;
            case Downloads.Impl.STATUS_RUNNING:
                return R.string.download_status_running;
            case Downloads.Impl.STATUS_SUCCESS:
                return R.string.download_status_done;
            default:
                return R.string.download_status_failed;
        }
    }

    void reload() {
        Cursor cursor = getContentResolver().query(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI,
                new String[]{Downloads.Impl._ID, Downloads.Impl.COLUMN_TITLE, Downloads.Impl.COLUMN_STATUS, Downloads.Impl.COLUMN_FILE_NAME},
                null, null, Downloads.Impl.COLUMN_LAST_MODIFICATION + " DESC");
        Cursor old = mAdapter.swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    void open(long id) {
        try (Cursor c = getContentResolver().query(ContentUris.withAppendedId(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, id),
                new String[]{Downloads.Impl.COLUMN_FILE_NAME, Downloads.Impl.COLUMN_MIME_TYPE, Downloads.Impl.COLUMN_STATUS}, null, null, null)) {
            if (c == null || !c.moveToFirst() || c.getInt(2) != Downloads.Impl.STATUS_SUCCESS) {
                return;
            }
            startActivity(DownloadManager.viewIntent(this, new File(c.getString(0)), c.getString(1)));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No app opens download " + id);
        }
    }

    void remove(long id) {
        try (Cursor c = getContentResolver().query(ContentUris.withAppendedId(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, id),
                new String[]{Downloads.Impl.COLUMN_FILE_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) {
                new File(c.getString(0)).delete();
            }
        }
        getContentResolver().delete(ContentUris.withAppendedId(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, id), null, null);
        reload();
    }

    @Override
    protected void ctx_onDestroy() {
        Cursor old = mAdapter.swapCursor(null);
        if (old != null) {
            old.close();
        }
        super.ctx_onDestroy();
    }
}
