/*
 * Drives the bookmark provider through a ContentResolver and through BookmarkProviderWrapper's
 * static helpers, with the provider registered before each test. The row helper builds the columns
 * every insert uses. The tests cover rejection of a duplicate URL and folders whose removal takes
 * their children with them. They also cover policy bookmarks, which the user-level removal refuses
 * and the policy-wide removal clears, and a bookmark that is also the home page, whose row
 * outlives its bookmark role.
 */
package com.pelvaro.browser.contentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.pelvaro.browser.bookmark.BookmarkItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookmarkAndFeatureContentProviderTest {

    private ContentResolver mResolver;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(BookmarkAndFeatureContentProvider.class,
                BookmarkAndFeatureContentProvider.AUTHORITY);
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Booleans are stored as 1 or 0, and isBookmark is always 1, so every row built here counts as
     * a bookmark; a parent of 0 is used for top-level rows, otherwise the folder's row id.
     */
    private static ContentValues row(String label, String url, long parent, boolean folder, boolean policy) {
        ContentValues values = new ContentValues();
        values.put("label", label);
        values.put("url", url);
        values.put("immediateParent", parent);
        values.put("isFolder", folder ? 1 : 0);
        values.put("isPolicyBookmark", policy ? 1 : 0);
        values.put("isBookmark", 1);
        return values;
    }

    @Test
    public void duplicateUrlAnswersAlreadyExists() {
        Uri first = mResolver.insert(BookmarkAndFeatureContentProvider.CONTENT_URI,
                row("Example", "http://example.com/", 0, false, false));
        assertNotNull(first);

        // Same URL, different label: the provider is expected to answer with its
        // ALREADY_EXISTS_URI marker instead of a new row URI, so duplicates are detected by URL
        // alone.
        Uri second = mResolver.insert(BookmarkAndFeatureContentProvider.CONTENT_URI,
                row("Again", "http://example.com/", 0, false, false));

        assertEquals(BookmarkAndFeatureContentProvider.ALREADY_EXISTS_URI, second);
        // The wrapper turns that marker into null, which is how callers of insertBookmark tell a
        // duplicate apart from a successful insert.
        assertNull(BookmarkProviderWrapper.insertBookmark(mResolver, row("Again", "http://example.com/", 0, false, false)));
        assertTrue(BookmarkProviderWrapper.isUrlBookMarked(mResolver, "http://example.com/"));
    }

    @Test
    public void foldersHoldTheirChildrenAndTakeThemWhenRemoved() {
        long folder = ContentUris.parseId(BookmarkProviderWrapper.insertBookmark(mResolver,
                row("Work", null, 0, true, true)));
        long child = ContentUris.parseId(BookmarkProviderWrapper.insertBookmark(mResolver,
                row("Intranet", "http://intranet.example/", folder, false, true)));
        BookmarkProviderWrapper.insertBookmark(mResolver, row("Top", "http://top.example/", 0, false, false));

        // Selects bookmark rows whose immediateParent is the folder's id; the top-level bookmark
        // has parent 0 and is not counted, which leaves just the child.
        Cursor children = mResolver.query(BookmarkAndFeatureContentProvider.CONTENT_URI,
                BookmarkAndFeatureContentProvider.BookmarksProjection,
                "(isBookmark = ?  AND immediateParent = ? )", new String[]{ "1", String.valueOf(folder) }, null);
        assertEquals(1, children.getCount());
        children.moveToFirst();
        assertEquals(child, new BookmarkItem(children).getId());
        children.close();
        assertEquals(1, BookmarkProviderWrapper.getBookmarkById(mResolver, folder).getFolder());

        // Removing the folder reports 1 affected row, yet the child disappears too, while the
        // unrelated top-level bookmark stays.
        assertEquals(1, BookmarkProviderWrapper.removeBookmark(mResolver, folder));

        assertNull(BookmarkProviderWrapper.getBookmarkById(mResolver, child));
        assertNotNull(BookmarkProviderWrapper.getUrlItem(mResolver, "http://top.example/"));
    }

    @Test
    public void policyBookmarkIsNotRemovableByTheUser() {
        long policy = ContentUris.parseId(BookmarkProviderWrapper.insertBookmark(mResolver,
                row("Portal", "http://portal.example/", 0, false, true)));
        long own = ContentUris.parseId(BookmarkProviderWrapper.insertBookmark(mResolver,
                row("Mine", "http://mine.example/", 0, false, false)));

        // removeBookMarkFromItem returns false for a policy row and leaves it in place with
        // isSetByPolicy still true; the user's own bookmark is removed and the call returns true.
        assertFalse(BookmarkProviderWrapper.removeBookMarkFromItem(mResolver, policy));
        assertTrue(BookmarkProviderWrapper.getBookmarkById(mResolver, policy).isSetByPolicy());
        assertTrue(BookmarkProviderWrapper.removeBookMarkFromItem(mResolver, own));
        assertNull(BookmarkProviderWrapper.getBookmarkById(mResolver, own));

        // a policy change takes them away
        BookmarkProviderWrapper.removeAllPolicyBookmarks(mResolver);
        // The policy-wide removal does delete the row that the user-level removal refused.
        assertNull(BookmarkProviderWrapper.getBookmarkById(mResolver, policy));
    }

    @Test
    public void removingABookmarkThatIsAlsoTheHomePageKeepsTheHomePage() {
        ContentValues home = row("Home", "http://home.example/", 0, false, false);
        home.put("isHomePage", 1);
        // The row is both a bookmark and the home page.
        long id = ContentUris.parseId(BookmarkProviderWrapper.insertBookmark(mResolver, home));

        // Removal only clears the bookmark role: isUrlBookMarked turns false, but the same id
        // still resolves, because the row is kept for the home page.
        assertTrue(BookmarkProviderWrapper.removeBookMarkFromItem(mResolver, id));

        assertFalse(BookmarkProviderWrapper.isUrlBookMarked(mResolver, "http://home.example/"));
        assertNotNull(BookmarkProviderWrapper.getBookmarkById(mResolver, id));
    }
}
