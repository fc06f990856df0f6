/*
 * Sends each of the provider's data callbacks (onCreate, query, insert, update, delete) straight
 * to an abstract ctx_ hook with the same arguments and returns the hook's result unchanged. The
 * framework methods stay the entry points, so every framework call reaches a hook with nothing
 * done before or after it. A subclass must implement all five hooks to be instantiable.
 */
package draleVel.android.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * A ContentProvider whose onCreate, query, insert, update and delete run through the ctx_ hooks,
 * which its subclasses implement; getType stays the plain method.
 */
public abstract class ContentProvider extends android.content.ContentProvider {
    @Override
    public boolean onCreate() {
        return ctx_onCreate();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return ctx_query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ctx_insert(uri, values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return ctx_update(uri, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return ctx_delete(uri, selection, selectionArgs);
    }

    /**
     * Its return value goes back to the framework unchanged as onCreate's result.
     */
    public abstract boolean ctx_onCreate();

    public abstract Cursor ctx_query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder);

    public abstract Uri ctx_insert(Uri uri, ContentValues values);

    public abstract int ctx_update(Uri uri, ContentValues values, String selection, String[] selectionArgs);

    public abstract int ctx_delete(Uri uri, String selection, String[] selectionArgs);
}
