/*
 * Maps the favicon, label and url columns onto the row layout through SimpleCursorAdapter, and a
 * ViewBinder takes over only the favicon view. The cursor needs those three columns plus _id, as
 * cursor adapters require. The isFolder column is optional.
 */
package com.pelvaro.browser.bookmark;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import com.pelvaro.browser.R;

/**
 * One row per bookmark, folder or offline page: favicon (a folder icon for folders), label and
 * URL. The cursor comes later through changeCursor.
 */
public class ListViewAdapter extends SimpleCursorAdapter {

    private final int mFaviconSize;

    /**
     * faviconSize is the edge, in pixels, that each decoded favicon is scaled to.
     */
    public ListViewAdapter(Context context, int faviconSize) {
        super(context, R.layout.bookmark_list_item, null,
                new String[]{ "favicon", "label", "url" },
                new int[]{ R.id.bookmark_favicon, R.id.label, R.id.bookmark_url }, 0);
        mFaviconSize = faviconSize;
        setViewBinder(new ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                if (view.getId() == R.id.bookmark_favicon) {
                    bindFavicon((ImageView) view, cursor, columnIndex);
                    return true;
                }
                // Returning false lets SimpleCursorAdapter set the label and url text itself.
                return false;
            }
        });
    }

    private void bindFavicon(ImageView view, Cursor cursor, int columnIndex) {
        int folderIndex = cursor.getColumnIndex("isFolder");
        // A folder row gets the folder icon whatever its favicon column holds. Without an isFolder
        // column, every row is treated as a link.
        if (folderIndex >= 0 && cursor.getInt(folderIndex) == 1) {
            view.setImageResource(R.drawable.bookmark_folder);
            return;
        }
        byte[] favicon = cursor.getBlob(columnIndex);
        // A null blob and bytes that fail to decode both end with the default icon.
        Bitmap bitmap = favicon != null ? BitmapFactory.decodeByteArray(favicon, 0, favicon.length) : null;
        if (bitmap != null) {
            // Scaled to a square, so a non-square favicon is stretched; for example, 16×32 becomes
            // faviconSize×faviconSize.
            view.setImageBitmap(Bitmap.createScaledBitmap(bitmap, mFaviconSize, mFaviconSize, true));
        } else {
            view.setImageResource(R.drawable.bookmark_default_favicon);
        }
    }
}
