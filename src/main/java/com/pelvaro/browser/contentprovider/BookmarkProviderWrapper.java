package com.pelvaro.browser.contentprovider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.pelvaro.browser.bookmark.BookmarkItem;

/**
 * Static helpers over BookmarkAndFeatureContentProvider for the bookmark rows and the auto-suggest
 * sites. Values always go to the provider as selection arguments.
 */
public class BookmarkProviderWrapper {

    private static final Uri CONTENT_URI = BookmarkAndFeatureContentProvider.CONTENT_URI;

    public static boolean isUrlBookMarked(ContentResolver contentResolver, String url) {
        Cursor cursor = contentResolver.query(CONTENT_URI, new String[]{ "_id" },
                "url = ? AND isBookmark = ?", new String[]{ url, "1" }, null);
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    /** The row holding this URL, whatever its flags, or null. */
    public static BookmarkItem getUrlItem(ContentResolver contentResolver, String url) {
        return getItem(contentResolver, CONTENT_URI, "url = ?", new String[]{ url.trim() });
    }

    public static BookmarkItem getBookmarkById(ContentResolver contentResolver, long id) {
        return getItem(contentResolver, ContentUris.withAppendedId(CONTENT_URI, id), null, null);
    }

    private static BookmarkItem getItem(ContentResolver contentResolver, Uri uri, String selection,
                                        String[] selectionArgs) {
        Cursor cursor = contentResolver.query(uri, BookmarkAndFeatureContentProvider.BookmarksProjection,
                selection, selectionArgs, null);
        BookmarkItem item = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                item = new BookmarkItem(cursor);
            }
            cursor.close();
        }
        return item;
    }

    public static int updateBookmark(ContentResolver contentResolver, long id, ContentValues values) {
        return contentResolver.update(ContentUris.withAppendedId(CONTENT_URI, id), values, null, null);
    }

    /**
     * Returns the new row's URI, or null when nothing was inserted (a row with this URL exists).
     */
    public static Uri insertBookmark(ContentResolver contentResolver, ContentValues values) {
        Uri uri = contentResolver.insert(CONTENT_URI, values);
        if (BookmarkAndFeatureContentProvider.ALREADY_EXISTS_URI.equals(uri)) {
            return null;
        }
        return uri;
    }

    /**
     * Adds the URL. A row that already holds it only as home page or offline page becomes a
     * bookmark too; an existing bookmark is a failure.
     */
    public static Boolean insertBookmark(ContentResolver contentResolver, String label, String url,
                                         byte[] favicon, boolean isBookmark) {
        ContentValues values = new ContentValues();
        values.put("label", label);
        values.put("url", url);
        if (favicon != null) {
            values.put("favicon", favicon);
        }
        values.put("isBookmark", isBookmark ? 1 : 0);

        BookmarkItem existing = getUrlItem(contentResolver, url);
        if (existing != null) {
            return contentResolver.update(ContentUris.withAppendedId(CONTENT_URI, existing.getId()), values,
                    "isBookmark = ?", new String[]{ "0" }) > 0;
        }
        return insertBookmark(contentResolver, values) != null;
    }

    public static void removeAllPolicyBookmarks(ContentResolver contentResolver) {
        contentResolver.delete(CONTENT_URI, "isPolicyBookmark = ? AND isBookmark = ?", new String[]{ "1", "1" });
    }

    /**
     * Removes the user's bookmark: a row that is also the home page or an offline page stays with
     * its bookmark flag cleared. Policy bookmarks are not removed.
     */
    public static boolean removeBookMarkFromItem(ContentResolver contentResolver, long id) {
        Uri uri = ContentUris.withAppendedId(CONTENT_URI, id);
        ContentValues values = new ContentValues();
        values.put("isBookmark", 0);
        if (contentResolver.update(uri, values, "isPolicyBookmark = ? AND (isHomePage = ? OR isArchived = ?)",
                new String[]{ "0", "1", "1" }) > 0) {
            return true;
        }
        return contentResolver.delete(uri, "isPolicyBookmark = ?", new String[]{ "0" }) > 0;
    }

    /** Deletes the row (a folder with its children). */
    public static int removeBookmark(ContentResolver contentResolver, long id) {
        return contentResolver.delete(ContentUris.withAppendedId(CONTENT_URI, id), null, null);
    }

    /** Bookmarks (not folders) and the home page, with label, url, isHomePage, isBookmark, favicon. */
    public static Cursor getAllBookmarksAndHomepage(ContentResolver contentResolver) {
        return contentResolver.query(CONTENT_URI,
                new String[]{ "label", "url", "isHomePage", "isBookmark", "favicon" },
                "(isBookmark = ? AND isFolder = ?) OR isHomePage = ?", new String[]{ "1", "0", "1" }, null);
    }

    /** Clears the address-bar suggestions. */
    public static int deleteAutoSuggest(ContentResolver contentResolver) {
        return contentResolver.delete(BookmarkAndFeatureContentProvider.AUTOSUGGEST_URI, null, null);
    }
}
