/*
 * Exercises the adapter's suggestion filter against the bookmark-and-feature provider registered
 * in setUp. Sites added through addSite are filtered by a substring, and the test expects the
 * matches once each, most recent visit first. Once the auto-suggest rows are deleted through the
 * provider wrapper, no matches are expected. The filter helper blocks until the adapter's
 * asynchronous filter reports completion, or until about five seconds have passed.
 */
package com.pelvaro.browser.bookmark;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.Filter;

import com.pelvaro.browser.contentprovider.BookmarkAndFeatureContentProvider;
import com.pelvaro.browser.contentprovider.BookmarkProviderWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutoSuggestAdapterTest {

    private Context mContext;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(BookmarkAndFeatureContentProvider.class,
                BookmarkAndFeatureContentProvider.AUTHORITY);
        mContext = RuntimeEnvironment.getApplication();
    }

    private static void filter(AutoSuggestAdapter adapter, String text) {
        // A one-element array so that the anonymous listener can set a flag the enclosing method
        // reads; a plain local boolean would have to be effectively final.
        final boolean[] done = { false };
        adapter.getFilter().filter(text, new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                done[0] = true;
            }
        });
        // the filter runs on its own thread: wait for it on the real clock, at most 5 s
        for (int i = 0; i < 500 && !done[0]; i++) {
            // Idling the main looper delivers the filter's result, since it is published there
            // before onFilterComplete runs; sleeping alone would never finish the filter.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of swallowing it; the loop then keeps
                // polling until done or until its 500 rounds run out.
                Thread.currentThread().interrupt();
            }
        }
    }

    @Test
    public void visitedSitesAreSuggestedNewestFirstUntilTheBrowsingDataIsCleared() {
        AutoSuggestAdapter adapter = new AutoSuggestAdapter(mContext, android.R.layout.simple_list_item_1,
                android.R.id.text1, null, 2, 3);
        adapter.addSite("http://news.example.com/");
        adapter.addSite("http://mail.example.com/");
        adapter.addSite("http://other.org/");
        // news.example.com is visited again last, so it is expected once and ahead of
        // mail.example.com; other.org has no "example" in it and is filtered out, which leaves a
        // count of 2.
        adapter.addSite("http://news.example.com/");

        filter(adapter, "example");

        assertEquals(2, adapter.getCount());
        assertEquals("http://news.example.com/", adapter.getItem(0));
        assertEquals("http://mail.example.com/", adapter.getItem(1));

        // Deleting the auto-suggest rows through the provider must also empty what the adapter
        // filters, so the same query then yields 0.
        BookmarkProviderWrapper.deleteAutoSuggest(mContext.getContentResolver());
        filter(adapter, "example");

        assertEquals(0, adapter.getCount());
    }
}
