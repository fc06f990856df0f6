/*
 * Copies id, label, url, folder flag and policy flag out of the cursor's current row once, in the
 * constructor; the getters only return those copies. Each column is looked up by name, and an
 * absent one (index below 0) leaves its field at 0, null or false, so a cursor with a narrow
 * projection still works.
 */
package com.pelvaro.browser.bookmark;

import android.database.Cursor;

/**
 * One BOOKMARK row as read from the cursor's current position. Columns the cursor does not hold
 * keep their defaults.
 */
public class BookmarkItem {

    private long mId;
    private String mTitle;
    private String mUrl;
    private int mFolder;
    private boolean mSetByPolicy;

    public BookmarkItem(Cursor cursor) {
        int index = cursor.getColumnIndex("_id");
        if (index >= 0) {
            mId = cursor.getLong(index);
        }
        index = cursor.getColumnIndex("label");
        if (index >= 0) {
            mTitle = cursor.getString(index);
        }
        index = cursor.getColumnIndex("url");
        if (index >= 0) {
            mUrl = cursor.getString(index);
        }
        index = cursor.getColumnIndex("isFolder");
        if (index >= 0) {
            mFolder = cursor.getInt(index);
        }
        index = cursor.getColumnIndex("isPolicyBookmark");
        if (index >= 0) {
            // Only a stored 1 counts as set by policy; any other number reads as false.
            mSetByPolicy = cursor.getInt(index) == 1;
        }
    }

    public long getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUrl() {
        return mUrl;
    }

    /** 1 for a folder, 0 for a link. */
    public int getFolder() {
        return mFolder;
    }

    public boolean isSetByPolicy() {
        return mSetByPolicy;
    }
}
