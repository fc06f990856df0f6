/*
 * Keeps a list of suggestion strings that its Filter replaces. performFiltering runs a LIKE query
 * on the provider's AUTOSUGGEST table on the filter's worker thread, and publishResults swaps the
 * list in on the main thread and notifies the view. addSite writes visited URLs into the same
 * table, so later filtering finds them. The view shows at most mMaxLine rows while a query
 * collects up to mMaxFetch, so raising the line count through setMaxLine shows more of the results
 * already fetched without querying again.
 */
package com.pelvaro.browser.bookmark;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.pelvaro.browser.contentprovider.BookmarkAndFeatureContentProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Address-bar suggestions: the visited sites (AUTOSUGGEST table) that contain the typed text,
 * newest first. Shows at most the current line count; fetches up to maxLines.
 */
public class AutoSuggestAdapter extends BaseAdapter implements Filterable {

    private final Context mContext;
    private final int mResource;
    private final int mTextViewResourceId;
    /**
     * Upper bound on the rows read from one query.
     */
    private final int mMaxFetch;
    /**
     * Number of rows the view shows; may be below mMaxFetch.
     */
    private int mMaxLine;
    /**
     * Only replaced as a whole, in the constructor and publishResults; the adapter never edits it
     * in place.
     */
    private List<String> mItems;
    private Filter mFilter;

    public AutoSuggestAdapter(Context context, int resource, int textViewResourceId, List<String> objects,
                              int showLines, int maxLines) {
        mContext = context;
        mResource = resource;
        mTextViewResourceId = textViewResourceId;
        // A null initial list becomes empty, so getCount never sees null.
        mItems = objects != null ? objects : new ArrayList<String>();
        mMaxLine = showLines;
        mMaxFetch = maxLines;
    }

    public void setMaxLine(int maxLine) {
        mMaxLine = maxLine;
        notifyDataSetChanged();
    }

    /** Records a visited site; a site visited again becomes the newest. */
    public void addSite(String url) {
        // Blank URLs are ignored. Others are stored trimmed, so " a " and "a" end up as one row,
        // because the url column is UNIQUE and the provider replaces on conflict.
        if (url == null || url.trim().isEmpty()) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("url", url.trim());
        mContext.getContentResolver().insert(BookmarkAndFeatureContentProvider.AUTOSUGGEST_URI, values);
    }

    @Override
    public int getCount() {
        // For example, 8 fetched with 5 lines shows 5 rows; 3 fetched shows all 3.
        return Math.min(mItems.size(), mMaxLine);
    }

    @Override
    public String getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // A recycled row view is reused; a new one is inflated only when none is given.
            view = LayoutInflater.from(mContext).inflate(mResource, parent, false);
        }
        TextView text = (TextView) view.findViewById(mTextViewResourceId);
        text.setText(getItem(position));
        return view;
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    // A null constraint yields an empty list without touching the database.
                    List<String> sites = constraint == null ? new ArrayList<String>()
                            : findSites(constraint.toString());
                    results.values = sites;
                    results.count = sites.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    mItems = results.values != null ? (List<String>) results.values : new ArrayList<String>();
                    // With no results the adapter signals that its data is no longer valid,
                    // instead of only changed.
                    if (results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };
        }
        return mFilter;
    }

    private List<String> findSites(String text) {
        List<String> sites = new ArrayList<>();
        ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = resolver.query(BookmarkAndFeatureContentProvider.AUTOSUGGEST_URI, new String[]{ "url" },
                "url LIKE ?", new String[]{ "%" + text.trim() + "%" }, "_id DESC");
        if (cursor != null) {
            try {
                // Reading stops once mMaxFetch sites are collected; with mMaxFetch 0, nothing is
                // added.
                while (cursor.moveToNext() && sites.size() < mMaxFetch) {
                    sites.add(cursor.getString(0));
                }
            } finally {
                // The cursor is closed even if reading throws.
                cursor.close();
            }
        }
        return sites;
    }
}
