package com.pelvaro.browser.bookmark;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;

import com.pelvaro.browser.contentprovider.BookmarkAndFeatureContentProvider;
import com.pelvaro.browser.contentprovider.BookmarkProviderWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AddBookmarkDialogFragmentTest {

    @Test
    public void theStarsDialogAddsTheBookmarkAndTellsTheCaller() {
        Robolectric.setupContentProvider(BookmarkAndFeatureContentProvider.class,
                BookmarkAndFeatureContentProvider.AUTHORITY);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final boolean[] added = { false };
        AddBookmarkDialogFragment dialog = AddBookmarkDialogFragment.newInstance("http://news.example/", "News", null);
        dialog.registerCallback(new AddBookmarkDialogFragment.IBookMarkUpdateCallbacks() {
            @Override
            public void onItemUpdated() {
            }

            @Override
            public void onItemAdded() {
                added[0] = true;
            }
        });
        dialog.show(activity.getFragmentManager().beginTransaction(), "addBookMarkDialog");
        shadowOf(Looper.getMainLooper()).idle();

        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        long end = SystemClock.uptimeMillis() + 5000;
        while (!added[0] && SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }

        assertTrue(added[0]);
        assertTrue(BookmarkProviderWrapper.isUrlBookMarked(activity.getContentResolver(), "http://news.example/"));
    }
}
