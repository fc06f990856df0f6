package com.pelvaro.browser.homepage;

import android.database.Cursor;

import com.pelvaro.browser.bookmark.BookmarkItem;

/**
 * The BOOKMARK row flagged isHomePage; set by policy when its isPolicyBookmark flag is on.
 */
public class HomePageInfo extends BookmarkItem {

    public HomePageInfo(Cursor cursor) {
        super(cursor);
    }
}
