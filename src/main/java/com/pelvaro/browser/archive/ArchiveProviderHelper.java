/*
 * Reads and changes the archive state of rows in the bookmark content provider, and deletes the
 * archive files on disk. A page counts as archived when its row has isArchived set to 1 and
 * archiveLocation names the saved file, so one row can be both a bookmark and an archive. Lookups
 * go through the content resolver and build an ArchivedPageInfo from the first matching row. The
 * SQLiteDatabase overloads act directly on the BOOKMARK table, for callers that already hold the
 * database.
 */
package com.pelvaro.browser.archive;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.pelvaro.Log;
import com.pelvaro.browser.bookmark.BookmarkItem;
import com.pelvaro.browser.contentprovider.BookmarkAndFeatureContentProvider;
import com.pelvaro.browser.contentprovider.BookmarkProviderWrapper;

import java.io.File;

public class ArchiveProviderHelper {

    private final static String TAG = "ArchiveProviderHelper";

    /**
     * Returns the first archived row whose url equals the trimmed URL, or null when no row matches
     * or the query returns no cursor; aURL must not be null.
     */
    public static ArchivedPageInfo getArchivedPage(ContentResolver aContentResolver, String aURL) {
        Cursor cursor = citrix.android.content.ContentResolver.query(aContentResolver, BookmarkAndFeatureContentProvider.CONTENT_URI,
                BookmarkAndFeatureContentProvider.ArchivesProjection, "(isArchived = ? AND url= ? )",
                new String[]{"1", aURL.trim()}, null);
        ArchivedPageInfo pageInfo = null;
        if(cursor != null)      {
            if (cursor.moveToFirst())       {
                pageInfo = new ArchivedPageInfo(cursor);
            }
            cursor.close();
        }
        return pageInfo;
    }

    /**
     * Looks up by row id only, without the isArchived filter, so a plain bookmark row is returned
     * as well; returns null when no row has that id.
     */
    public static ArchivedPageInfo getArchivedPage(ContentResolver aContentResolver, long aRowId) {
        Cursor cursor = citrix.android.content.ContentResolver.query(aContentResolver, BookmarkAndFeatureContentProvider.CONTENT_URI,
                BookmarkAndFeatureContentProvider.ArchivesProjection, "_id=?",
                new String[]{String.valueOf(aRowId)}, null);
        ArchivedPageInfo pageInfo = null;
        if(cursor != null)  {
            if (cursor.moveToFirst())       {
                pageInfo = new ArchivedPageInfo(cursor);
            }
            cursor.close();
        }
        return pageInfo;
    }

    /**
     * Marks the page for aURL as archived, updating the row found by getUrlItem or inserting a new
     * one. Returns false when the update touched no rows or the insert returned null.
     */
    public static Boolean updateOnArchive(ContentResolver aContentResolver, String aLabel, String aURL, byte[] aFavIcon,
    		String aArchiveFileLocation) {
        Boolean isUpdated = Boolean.valueOf(true);
        BookmarkItem bookmarkItem = BookmarkProviderWrapper.getUrlItem(aContentResolver, aURL);
        ContentValues values = new ContentValues();
        // Label and favicon are written only when given, so an update keeps the row's existing
        // values for them.
        if (aLabel != null) {
        	values.put("label", aLabel.trim());
        }

        if (aFavIcon != null) {
            values.put("favicon", aFavIcon);
        }

        // The URL is stored trimmed, which matches the trimmed value that getArchivedPage queries
        // with.
        values.put("url", aURL.trim());
        values.put("isArchived", 1);
        values.put("archiveLocation", aArchiveFileLocation);
        if (bookmarkItem != null) {
            if (BookmarkProviderWrapper.updateBookmark(aContentResolver, bookmarkItem.getId(), values) <= 0) {
                isUpdated = false;
            }
        }
        else {

            if (BookmarkProviderWrapper.insertBookmark(aContentResolver, values) == null) {
            	isUpdated = Boolean.valueOf(false);
            }
        }
        return isUpdated;
    }

    /**
     * Deletes the archive file, then clears the archive fields on the row and leaves the row
     * itself in place. Returns the number of rows updated, which is 0 when no row has that id.
     */
    public static int removeArchive(ContentResolver aContentResolver, long aRowId)       {
        int countDeleted = 0;
        ArchivedPageInfo pageInfo = ArchiveProviderHelper.getArchivedPage(aContentResolver, aRowId);
        if (pageInfo != null)   {
            String archiveLocation = pageInfo.getArchiveLocation();
            if (!TextUtils.isEmpty(archiveLocation))     {
                File file = new File(archiveLocation);
                // A file that is already gone is skipped; a failed delete is logged and the row is
                // still cleared.
                if(file.exists() && !file.delete()) {
                    Log.e(TAG, "Failed to delete file : " + archiveLocation);
                }
            }
            //Remove archive page info from DB
            ContentValues values = new ContentValues();
            values.put("isArchived", 0);
            values.put("archiveLocation", "");
            countDeleted = BookmarkProviderWrapper.updateBookmark(aContentResolver, aRowId, values);
        }
        return countDeleted;
    }

    /**
     * Deletes the file of each archived row but leaves every row unchanged, so the database must
     * be cleared separately.
     */
    public static void deleteArchives(ContentResolver aContentResolver) {
    	String[] projection = new String[] {"archiveLocation"};
        Cursor cursor = citrix.android.content.ContentResolver.query(aContentResolver, BookmarkAndFeatureContentProvider.CONTENT_URI,
        		projection, "isArchived=?",
                new String[]{"1"}, null);
        if(cursor != null) {
	        try {
		        while(cursor.moveToNext()) {
		        	String archiveLocatio = cursor.getString(cursor.getColumnIndex("archiveLocation"));
		        	File file = new File(archiveLocatio);
		        	if (!file.delete()) {
		        		Log.w(TAG, "Failed to delete archive file: " + archiveLocatio);
		        	}
		        }
	        } finally {
	        	// Closed in finally so the cursor is released even if a delete throws.
	        	cursor.close();
	        }
        }
    }

    /**
     * The order matters. Rows that are only archives are deleted first, then the flag is cleared
     * on the remaining archived rows (bookmarks and home pages). Clearing the flag first would
     * leave no isArchived = 1 rows to delete. The result is rows deleted plus rows updated.
     */
    public static int deleteArchivesFromDb(SQLiteDatabase db) {
    	Log.d(TAG, "Deleting offline pages from db");
    	int counter = deleteArchivesOnly(db);
    	counter += unsetArchives(db);
    	return counter;
    }

    static int deleteArchivesOnly(ContentResolver aContentResolver) {
    	return citrix.android.content.ContentResolver.delete(aContentResolver, BookmarkAndFeatureContentProvider.CONTENT_URI, null, null);
    }

    public static int deleteArchivesOnly(SQLiteDatabase db) {
    	// Deletes a row only when it is archived and is neither a bookmark nor a home page.
    	return db.delete("BOOKMARK", "(isArchived = ? AND isBookmark= ? AND isHomePage = ? )",
                new String[]{"1", "0", "0"});
    }

    public static int unsetArchives(SQLiteDatabase db) {
    	ContentValues values = new ContentValues();
    	// Only the flag is written; archiveLocation keeps its value.
    	values.put("isArchived", "0");
    	return db.update("BOOKMARK",
    			values, "isArchived = ?", new String[] {"1"});
    }

	public static boolean deleteArchiveFiles(Context context) {
		Log.d(TAG, "Deleting offline pages from app storage");
        // The archive files are the entries directly inside the private "offline" directory.
        File archiveDir = citrix.android.content.Context.getDir(context, "offline", Context.MODE_PRIVATE);
        if(archiveDir.isDirectory()) {
        	String fileList[] = archiveDir.list();
        	// Each entry is deleted on its own and failures are logged; File.delete does not
        	// remove a non-empty subdirectory.
        	for(String file:fileList) {
        		File f = new File(archiveDir, file);
        		if (!f.delete()) {
            		Log.w(TAG, "Failed to delete archive file for : " + file);
        		}
        	}
        }
        // Returns whether the directory itself was removed, which fails if any entry remained.
        return archiveDir.delete();
	}
}
