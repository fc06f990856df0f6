package com.pelvaro.browser.downloads;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The downloads: one row a download (Downloads.Impl columns), the credentials the page's sign-in
 * gave for download origins, and the started-screens count that ActivityStateManager inserts
 * under "migration" (kept, one row).
 */
public class DownloadProvider extends ContentProvider {
    private static final String DB_NAME = "downloads.db";
    private static final int DB_VERSION = 1;
    private static final String MIGRATION_TABLE = "migration";
    private static final int ALL_DOWNLOADS = 1;
    private static final int ALL_DOWNLOADS_ID = 2;
    private static final int CREDENTIALS = 3;
    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sMatcher.addURI(Downloads.AUTHORITY, "all_downloads", ALL_DOWNLOADS);
        sMatcher.addURI(Downloads.AUTHORITY, "all_downloads/#", ALL_DOWNLOADS_ID);
        sMatcher.addURI(Downloads.AUTHORITY, "credentials", CREDENTIALS);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new DatabaseHelper(getContext());
        return true;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + Downloads.Impl.TABLE + " ("
                    + Downloads.Impl._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Downloads.Impl.COLUMN_URI + " TEXT, "
                    + Downloads.Impl.COLUMN_MIME_TYPE + " TEXT, "
                    + Downloads.Impl.COLUMN_FILE_NAME + " TEXT, "
                    + Downloads.Impl.COLUMN_TITLE + " TEXT, "
                    + Downloads.Impl.COLUMN_STATUS + " INTEGER, "
                    + Downloads.Impl.COLUMN_TOTAL_BYTES + " INTEGER DEFAULT -1, "
                    + Downloads.Impl.COLUMN_CURRENT_BYTES + " INTEGER DEFAULT 0, "
                    + Downloads.Impl.COLUMN_VISIBILITY + " INTEGER, "
                    + Downloads.Impl.COLUMN_LAST_MODIFICATION + " INTEGER)");
            db.execSQL("CREATE TABLE " + Downloads.Impl.CREDENTIALS_TABLE + " ("
                    + Downloads.Impl._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Downloads.Impl.COLUMN_ORIGIN + " TEXT, "
                    + Downloads.Impl.COLUMN_REALM + " TEXT, "
                    + Downloads.Impl.COLUMN_USER + " TEXT, "
                    + Downloads.Impl.COLUMN_PASSWORD + " TEXT)");
            db.execSQL("CREATE TABLE " + MIGRATION_TABLE + " (_id INTEGER PRIMARY KEY, "
                    + Downloads.Impl.COLUMN_MIGRATION + " INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private static String table(int match) {
        switch (match) {
            case ALL_DOWNLOADS:
            case ALL_DOWNLOADS_ID:
                return Downloads.Impl.TABLE;
            case CREDENTIALS:
                return Downloads.Impl.CREDENTIALS_TABLE;
            default:
                throw new IllegalArgumentException("Unknown URI");
        }
    }

    private static String whereId(Uri uri, int match, String selection) {
        if (match != ALL_DOWNLOADS_ID) {
            return selection;
        }
        String byId = Downloads.Impl._ID + " = " + ContentUris.parseId(uri);
        return selection == null ? byId : byId + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = sMatcher.match(uri);
        Cursor cursor = mHelper.getReadableDatabase().query(table(match), projection,
                whereId(uri, match, selection), selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = sMatcher.match(uri);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        if (match == ALL_DOWNLOADS && values.containsKey(Downloads.Impl.COLUMN_MIGRATION)) {
            ContentValues counter = new ContentValues();
            counter.put("_id", 1);
            counter.put(Downloads.Impl.COLUMN_MIGRATION, values.getAsInteger(Downloads.Impl.COLUMN_MIGRATION));
            db.insertWithOnConflict(MIGRATION_TABLE, null, counter, SQLiteDatabase.CONFLICT_REPLACE);
            return Uri.withAppendedPath(uri, MIGRATION_TABLE);
        }
        long id = db.insert(table(match), null, values);
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = sMatcher.match(uri);
        int count = mHelper.getWritableDatabase().update(table(match), values, whereId(uri, match, selection), selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = sMatcher.match(uri);
        int count = mHelper.getWritableDatabase().delete(table(match), whereId(uri, match, selection), selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
