/*
 * Extends SimpleCursorAdapter's binding with the thumbnail image: each bound row queues its image
 * blob and id with the fragment's ImageLoader. The adapter also serves as click and long-click
 * listener. Both handlers take the clicked view's id as the bookmark row id and look the bookmark
 * up again through BookmarkProviderWrapper, so they use the stored row rather than the cursor.
 */
package com.pelvaro.browser.bookmark;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import com.pelvaro.browser.R;
import com.pelvaro.browser.WebViewActivity;
import com.pelvaro.browser.contentprovider.BookmarkProviderWrapper;

/**
 * Grid cells of the thumbnail view: the label, and the page image decoded on the fragment's
 * ImageLoader thread. The image view takes the row id, so a tap opens that bookmark and a long
 * press edits it.
 */
public class ThumbnailAdapter extends SimpleCursorAdapter implements View.OnClickListener, View.OnLongClickListener {

    private final CustomGridFragment mFragment;
    /**
     * Minimum width, in pixels, given to each thumbnail image view.
     */
    private int mImageWidth;

    public ThumbnailAdapter(CustomGridFragment fragment, int layout, Cursor cursor, String[] from, int[] to,
                            int imageWidth) {
        super(fragment.getActivity(), layout, cursor, from, to, 0);
        mFragment = fragment;
        mImageWidth = imageWidth;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        ImageView image = (ImageView) view.findViewById(R.id.thumbnail_image);
        // Keeps the cell at this width even while no bitmap is set.
        image.setMinimumWidth(mImageWidth);
        // The blob and id are read now, because the cursor moves on to other rows once this call
        // returns.
        mFragment.getImageLoader().queueImageLoad(cursor.getBlob(cursor.getColumnIndex("image")),
                cursor.getLong(cursor.getColumnIndex("_id")), image);
    }

    @Override
    public void onClick(View v) {
        // The int view id is widened to the long row id. An id that matches no row leaves the tap
        // without effect.
        BookmarkItem item = BookmarkProviderWrapper.getBookmarkById(
                mFragment.getActivity().getContentResolver(), v.getId());
        if (item != null) {
            Intent i = new Intent(mFragment.getActivity(), WebViewActivity.class);
            i.putExtra("APP_URL", item.getUrl());
            // Tells WebViewActivity the page was opened from the bookmarks.
            i.putExtra("fromBookmarks", true);
            mFragment.startActivity(i);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        BookmarkItem item = BookmarkProviderWrapper.getBookmarkById(
                mFragment.getActivity().getContentResolver(), v.getId());
        // Bookmarks set by policy cannot be edited. The long press is still consumed (true), so no
        // click follows it.
        if (item != null && !item.isSetByPolicy()) {
            // The id overload opens the dialog in edit mode for this row.
            DialogFragment dialog = AddBookmarkDialogFragment.newInstance(item.getUrl(), item.getTitle(), item.getId());
            dialog.show(mFragment.getFragmentManager().beginTransaction(), "editBookMark");
        }
        return true;
    }
}
