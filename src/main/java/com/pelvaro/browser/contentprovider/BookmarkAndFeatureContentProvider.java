/*
 * Routes content URIs through a UriMatcher to three SQLite tables in one database. Bookmark and
 * feature URIs come in collection and single-row (/#) forms; auto-suggest has only the collection
 * form. Each operation maps the match to a table with getTable, which throws for unmatched URIs,
 * and adds an _id condition for single-row URIs. After a write that changed something, it notifies
 * the collection URI from getBaseUri. Inserting a bookmark whose URL already exists returns
 * ALREADY_EXISTS_URI instead of a new row, and deleting one bookmark by id removes its descendants
 * in the same transaction.
 */
package com.pelvaro.browser.contentprovider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import draleVel.android.content.ContentProvider;
import draleVel.android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * One database for bookmarks (which also hold the home page and the offline pages), the address-bar
 * auto-suggest sites and the feature flags. Rows of BOOKMARK form a folder tree through
 * immediateParent (0 is the top level).
 */
public class BookmarkAndFeatureContentProvider extends ContentProvider {

    public static final String AUTHORITY = "com.pelvaro.browser.contentprovider.BookmarkAndFeatureContentProvider";

    static final String BOOKMARK_TABLE = "BOOKMARK";
    static final String AUTOSUGGEST_TABLE = "AUTOSUGGEST";
    static final String FEATURE_TABLE = "FEATURE";

    public static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/bookmark");
    public static Uri AUTOSUGGEST_URI = Uri.parse("content://" + AUTHORITY + "/autosuggest");
    public static Uri FEATURE_URI = Uri.parse("content://" + AUTHORITY + "/feature");
    /** Answered by insert when a bookmark row with the same URL already exists. */
    public static Uri ALREADY_EXISTS_URI = Uri.parse("content://" + AUTHORITY + "/bookmark/exists");

    /**
     * BookmarksProjection leaves out isArchived and archiveLocation; ArchivesProjection adds them
     * for offline pages.
     */
    public static String[] BookmarksProjection = { "_id", "label", "url", "image", "favicon", "isFolder",
            "isPolicyBookmark", "isBookmark", "isHomePage", "immediateParent" };
    public static String[] ArchivesProjection = { "_id", "label", "url", "image", "favicon", "isFolder",
            "isPolicyBookmark", "isBookmark", "isHomePage", "immediateParent", "isArchived", "archiveLocation" };

    private static final String DATABASE_NAME = "bookmarks.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Match codes returned by sUriMatcher; getTable and getBaseUri translate them.
     */
    private static final int BOOKMARKS = 1;
    private static final int BOOKMARK_ID = 2;
    private static final int AUTOSUGGEST = 3;
    private static final int FEATURES = 4;
    private static final int FEATURE_ID = 5;

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(AUTHORITY, "bookmark", BOOKMARKS);
        // # matches one numeric segment, so bookmark/12 is BOOKMARK_ID; there is no single-row
        // auto-suggest URI.
        sUriMatcher.addURI(AUTHORITY, "bookmark/#", BOOKMARK_ID);
        sUriMatcher.addURI(AUTHORITY, "autosuggest", AUTOSUGGEST);
        sUriMatcher.addURI(AUTHORITY, "feature", FEATURES);
        sUriMatcher.addURI(AUTHORITY, "feature/#", FEATURE_ID);
    }

    private DatabaseHelper mDbHelper;

    static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The is… columns are 0/1 flags that one row can combine. url has no UNIQUE constraint
            // here; ctx_insert alone keeps bookmark URLs distinct.
            db.execSQL("CREATE TABLE " + BOOKMARK_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "label TEXT, url TEXT, image BLOB, favicon BLOB, "
                    + "isFolder INTEGER NOT NULL DEFAULT 0, isPolicyBookmark INTEGER NOT NULL DEFAULT 0, "
                    + "isBookmark INTEGER NOT NULL DEFAULT 0, isHomePage INTEGER NOT NULL DEFAULT 0, "
                    + "isArchived INTEGER NOT NULL DEFAULT 0, archiveLocation TEXT, "
                    + "immediateParent INTEGER NOT NULL DEFAULT 0)");
            // The UNIQUE url is what lets the auto-suggest insert replace an existing site instead
            // of adding a second row.
            db.execSQL("CREATE TABLE " + AUTOSUGGEST_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "url TEXT UNIQUE NOT NULL)");
            // A second feature with the same name fails the plain insert, which then returns null.
            db.execSQL("CREATE TABLE " + FEATURE_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "name TEXT UNIQUE NOT NULL, value TEXT, flags INTEGER NOT NULL DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean ctx_onCreate() {
        // Only creates the helper; the database is opened on the first getReadableDatabase or
        // getWritableDatabase call.
        mDbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor ctx_query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = sUriMatcher.match(uri);
        // Done first, so an unknown URI throws IllegalArgumentException before the database is
        // opened.
        String table = getTable(match);
        if (match == BOOKMARK_ID || match == FEATURE_ID) {
            // The caller's selection is kept and ANDed with the id, which is appended after the
            // caller's arguments so the placeholders line up. For example, "isFolder = ?" with
            // ["1"] on bookmark/7 becomes "(isFolder = ?) AND (_id = ?)" with ["1","7"].
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                    new String[]{ uri.getLastPathSegment() });
        }
        Cursor cursor = mDbHelper.getReadableDatabase().query(table, projection, selection, selectionArgs,
                null, null, sortOrder);
        // Registers the cursor for change notifications on the URI it was queried with.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri ctx_insert(Uri uri, ContentValues values) {
        int match = sUriMatcher.match(uri);
        // getTable accepts single-row matches, but the branches below do not, so inserting to
        // bookmark/5 throws "Unknown URI".
        String table = getTable(match);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        long id;

        if (match == BOOKMARKS) {
            // One row per URL: its flags (bookmark, home page, archive) share the row.
            String url = values.getAsString("url");
            // A missing or empty URL skips the check, so several URL-less rows such as folders can
            // exist. A duplicate returns ALREADY_EXISTS_URI without inserting or notifying.
            if (!TextUtils.isEmpty(url) && DatabaseUtils.queryNumEntries(db, BOOKMARK_TABLE, "url = ?",
                    new String[]{ url }) > 0) {
                return ALREADY_EXISTS_URI;
            }
            id = db.insert(table, null, values);
        } else if (match == AUTOSUGGEST) {
            // A site visited again moves to the newest position.
            id = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } else if (match == FEATURES) {
            id = db.insert(table, null, values);
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // SQLite's -1 (for example, a duplicate feature name) becomes null, with no notification.
        if (id < 0) {
            return null;
        }
        notifyChange(uri);
        // Built from the base URI, so a new bookmark with id 12 is answered as bookmark/12.
        return ContentUris.withAppendedId(getBaseUri(match), id);
    }

    @Override
    public int ctx_update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = sUriMatcher.match(uri);
        String table = getTable(match);
        // Same _id narrowing as in ctx_query.
        if (match == BOOKMARK_ID || match == FEATURE_ID) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                    new String[]{ uri.getLastPathSegment() });
        }
        // Any URI that getTable accepts can be updated, including the whole auto-suggest table
        // when the selection is null.
        int count = mDbHelper.getWritableDatabase().update(table, values, selection, selectionArgs);
        // Observers hear nothing when no row changed.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int ctx_delete(Uri uri, String selection, String[] selectionArgs) {
        int match = sUriMatcher.match(uri);
        String table = getTable(match);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int count;

        // Only a delete by row id cascades. A delete on the bookmark collection removes just the
        // matched rows.
        if (match == BOOKMARK_ID) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                    new String[]{ uri.getLastPathSegment() });
            // The transaction makes the row and all its descendants disappear together or not at
            // all.
            db.beginTransaction();
            try {
                count = db.delete(table, selection, selectionArgs);
                // A folder takes its children with it.
                if (count > 0) {
                    deleteChildren(db, Long.parseLong(uri.getLastPathSegment()));
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } else {
            if (match == FEATURE_ID) {
                selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                        new String[]{ uri.getLastPathSegment() });
            }
            count = db.delete(table, selection, selectionArgs);
        }

        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    /**
     * Depth first: collects the direct children's ids and closes the cursor before deleting, then
     * deletes each child and recurses into it. For example, folder 3 holding folder 8, which holds
     * link 9, deletes 8 and then 9.
     */
    private void deleteChildren(SQLiteDatabase db, long parentId) {
        ArrayList<Long> children = new ArrayList<>();
        Cursor cursor = db.query(BOOKMARK_TABLE, new String[]{ "_id" }, "immediateParent = ?",
                new String[]{ String.valueOf(parentId) }, null, null, null);
        try {
            while (cursor.moveToNext()) {
                children.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        // Descendant deletions are not added to the count that ctx_delete returns.
        for (Long child : children) {
            db.delete(BOOKMARK_TABLE, "_id = ?", new String[]{ String.valueOf(child) });
            deleteChildren(db, child);
        }
    }

    private void notifyChange(Uri uri) {
        // Announces the change on the base URI of the match, so a change to bookmark/7 is notified
        // on the bookmark collection URI.
        getContext().getContentResolver().notifyChange(getBaseUri(sUriMatcher.match(uri)), null);
    }

    /**
     * Maps both collection and single-row codes to their table, and throws for anything else,
     * including NO_MATCH.
     */
    private static String getTable(int match) {
        switch (match) {
            case BOOKMARKS:
            case BOOKMARK_ID:
                return BOOKMARK_TABLE;
            case AUTOSUGGEST:
                return AUTOSUGGEST_TABLE;
            case FEATURES:
            case FEATURE_ID:
                return FEATURE_TABLE;
            default:
                throw new IllegalArgumentException("Unknown URI match " + match);
        }
    }

    /**
     * Every code other than the bookmark and auto-suggest ones maps to FEATURE_URI. Both callers
     * pass codes of URIs that getTable has already accepted.
     */
    private static Uri getBaseUri(int match) {
        switch (match) {
            case BOOKMARKS:
            case BOOKMARK_ID:
                return CONTENT_URI;
            case AUTOSUGGEST:
                return AUTOSUGGEST_URI;
            default:
                return FEATURE_URI;
        }
    }
}
