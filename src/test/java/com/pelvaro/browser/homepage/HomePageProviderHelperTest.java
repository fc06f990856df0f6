/*
 * Tests the home-page helper over the same provider that stores bookmarks. The first test makes an
 * already bookmarked URL the home page. It expects the home page to report that bookmark's row id,
 * replace the earlier home page and leave the bookmark intact. The second test sets and clears the
 * policy home page and checks what remains: nothing when no user home page was stored, and the
 * user's own home page otherwise.
 */
package com.pelvaro.browser.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;

import com.pelvaro.browser.contentprovider.BookmarkAndFeatureContentProvider;
import com.pelvaro.browser.contentprovider.BookmarkProviderWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomePageProviderHelperTest {

    private ContentResolver mResolver;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(BookmarkAndFeatureContentProvider.class,
                BookmarkAndFeatureContentProvider.AUTHORITY);
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @Test
    public void aBookmarkedPageBecomesTheHomePageOnItsOwnRowAndReplacesTheOldOne() {
        // An unrelated home page is stored first, so that the later call has one to replace.
        assertTrue(HomePageProviderHelper.insertOrUpdateHomePage(mResolver, "Old", "http://old.example/", null, false));
        assertTrue(BookmarkProviderWrapper.insertBookmark(mResolver, "News", "http://news.example/", null, true));
        long bookmarkId = BookmarkProviderWrapper.getUrlItem(mResolver, "http://news.example/").getId();

        assertTrue(HomePageProviderHelper.insertOrUpdateHomePage(mResolver, "News", "http://news.example/", null, false));

        HomePageInfo home = HomePageProviderHelper.getHomePage(mResolver);
        // The home page reports the bookmark's own id, so the existing row is reused for the URL
        // rather than a second row being added.
        assertEquals(bookmarkId, home.getId());
        assertEquals("http://news.example/", home.getUrl());
        assertFalse(home.isSetByPolicy());
        assertTrue(BookmarkProviderWrapper.isUrlBookMarked(mResolver, "http://news.example/"));
    }

    @Test
    public void clearingThePolicyHomePageLeavesTheUsersChoice() {
        assertTrue(HomePageProviderHelper.updatePolicyHomePage(mResolver, "http://portal.example/"));
        assertTrue(HomePageProviderHelper.getHomePage(mResolver).isSetByPolicy());

        // An empty URL clears the policy home page, and with no user home page stored, getHomePage
        // returns null.
        assertTrue(HomePageProviderHelper.updatePolicyHomePage(mResolver, ""));
        assertNull(HomePageProviderHelper.getHomePage(mResolver));

        HomePageProviderHelper.insertOrUpdateHomePage(mResolver, "Mine", "http://mine.example/", null, false);
        // With only the user's home page stored, clearing with null reports false and leaves the
        // user's URL as the home page.
        assertFalse(HomePageProviderHelper.updatePolicyHomePage(mResolver, null));
        assertEquals("http://mine.example/", HomePageProviderHelper.getHomePage(mResolver).getUrl());
    }
}
