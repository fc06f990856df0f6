/*
 * Keeps the browser home page as a bookmark row whose isHomePage column is 1, stored through the
 * bookmark content provider. getHomePage reads that row, and insertOrUpdateHomePage builds one
 * batch that first clears the flag on the current home page and then updates or inserts the new
 * one. updatePolicyHomePage either clears a home page that was set by policy or sets one through
 * insertOrUpdateHomePage with isPolicyBookmark true. Clearing only sets isHomePage to 0, so the
 * bookmark row itself is kept.
 */
package com.pelvaro.browser.homepage;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pelvaro.Log;
import com.pelvaro.browser.bookmark.BookmarkItem;
import com.pelvaro.browser.contentprovider.BookmarkAndFeatureContentProvider;
import com.pelvaro.browser.contentprovider.BookmarkProviderWrapper;

import java.util.ArrayList;

public class HomePageProviderHelper
{
    private static final String TAG = "HomePageProviderHelper";

    /**
     * Returns the first row with isHomePage = 1 as a HomePageInfo, or null when there is none; if
     * several rows match, only the first is used.
     */
    public static HomePageInfo getHomePage(ContentResolver contentResolver)
    {
        HomePageInfo homePageInfo = null;
        Cursor cursor = null;

        try
        {
            cursor = citrix.android.content.ContentResolver.query(contentResolver,
                    BookmarkAndFeatureContentProvider.CONTENT_URI,
                    BookmarkAndFeatureContentProvider.BookmarksProjection,
                    "isHomePage = ?",
                    new String[]{String.valueOf(1)}, null);

            // An empty cursor makes moveToFirst return false, so null is returned; the finally
            // block closes the cursor on every path, including when the query throws.
            if (cursor != null && cursor.moveToFirst())
                homePageInfo = new HomePageInfo(cursor);
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        return homePageInfo;
    }

    /**
     * Returns true only when the provider reports an inserted URI other than ALREADY_EXISTS_URI,
     * or an update count above zero; any other result and a RemoteException or
     * OperationApplicationException give false. URL must not be null, because it is trimmed.
     */
    public static boolean insertOrUpdateHomePage(ContentResolver resolver, String title,
                                                 String URL, byte[] favIcon,
                                                 boolean isPolicyBookmark)
    {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        ContentValues contentValues;
        HomePageInfo homePageInfo = getHomePage(resolver);
        BookmarkItem existingBookmarkItem;
        ContentProviderResult[] results;
        ContentProviderResult result;

        // If homePage exists then remove it first, then add the
        //provided existing bookmark to home page, otherwise create a new one and set
        // it to homepage
        if (homePageInfo != null)
        {
            if (URL.trim().compareToIgnoreCase(homePageInfo.getUrl()) != 0)
            {
                operations.add(ContentProviderOperation.newUpdate(
                        Uri.withAppendedPath(BookmarkAndFeatureContentProvider.CONTENT_URI,
                                String.valueOf(homePageInfo.getId())))
                        .withValues(getRemoveFromHomePageBookmarkContentValues())
                        .build());
            }
        }

        // check if the bookmark already exists, if yes, then add it
        // to home page,
        contentValues = new ContentValues();

        // Label and favicon are written only when given, so updating an existing row keeps its
        // current label and icon; the policy path passes null for both.
        if (title != null)
            contentValues.put("label", title.trim());

        if (favIcon != null)
            contentValues.put("favicon", favIcon);

        contentValues.put("url", URL.trim());
        contentValues.put("isPolicyBookmark", isPolicyBookmark ? 1 : 0);
        contentValues.put("isHomePage", 1);

        existingBookmarkItem = BookmarkProviderWrapper.getUrlItem(resolver, URL);

        // A bookmark that already has this URL is updated in place by its id and gains the home
        // page flag; otherwise a new row is inserted.
        if (existingBookmarkItem != null)
        {
            operations.add(ContentProviderOperation.newUpdate(Uri.withAppendedPath(
                    BookmarkAndFeatureContentProvider.CONTENT_URI,
                    String.valueOf(existingBookmarkItem.getId())))
                    .withValues(contentValues)
                    .build());
        }
        else
        {
            operations.add(ContentProviderOperation.newInsert(BookmarkAndFeatureContentProvider.CONTENT_URI)
                    .withValues(contentValues)
                    .build());
        }

        try
        {
            results = resolver.applyBatch("com.pelvaro.browser.contentprovider.BookmarkAndFeatureContentProvider",
                    operations);

            // Results come back in the order of the operations. With a clearing step the new home
            // page is results[1]; with only one operation it is results[0].
            if (results != null && results.length > 0)
            {
            	if(results.length > 1){
            		result = results[1];
            	} else {
            		result = results[0];
            	}

                // An insert returns a URI, and the provider marks a duplicate with
                // ALREADY_EXISTS_URI, which counts as failure; an update returns only a row count.
                if (result.uri != null)
                {
                    return !BookmarkAndFeatureContentProvider.ALREADY_EXISTS_URI.equals(result.uri);
                }
                else if (result.count > 0)
                {
                    return true;
                }
            }
        }
        catch (RemoteException | OperationApplicationException e)
        {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        return false;
    }

    /**
     * An empty or null policyUrl clears the home page only when it was set by policy, so a home
     * page the user set is left alone; any other URL becomes the home page as a policy bookmark.
     */
    public static boolean updatePolicyHomePage(ContentResolver contentResolver, String policyUrl)
    {
        boolean isHomePgaeUpdated = false;

        if (TextUtils.isEmpty(policyUrl))
        {
            HomePageInfo existingPolicyHomePageInfo = getHomePage(contentResolver);

            if (existingPolicyHomePageInfo != null && existingPolicyHomePageInfo.isSetByPolicy())
            {
                ContentValues contentValues = getRemoveFromHomePageBookmarkContentValues();

                isHomePgaeUpdated = BookmarkProviderWrapper.updateBookmark(contentResolver,
                        existingPolicyHomePageInfo.getId(), contentValues) > 0;
            }
        }
        else
        {
            isHomePgaeUpdated = insertOrUpdateHomePage(contentResolver, null, policyUrl, null, true);
        }

        return isHomePgaeUpdated;
    }

    public static int removeBookmark(ContentResolver contentResolver, long bookmarkId)
    {
        return BookmarkProviderWrapper.removeBookmark(contentResolver,bookmarkId);
    }

    /**
     * Only isHomePage is set, so an update with these values leaves every other column of the row
     * as it was.
     */
    private static ContentValues getRemoveFromHomePageBookmarkContentValues()
    {
        ContentValues contentValues = new ContentValues();

        contentValues.put("isHomePage", 0);

        return contentValues;
    }
}
