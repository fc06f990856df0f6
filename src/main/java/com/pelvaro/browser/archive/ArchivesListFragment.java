/*
 * Lists archived pages from the bookmark content provider with a CursorLoader and lets the user
 * open or remove them. initializeLoader, called from onCreateView, builds the loader callbacks.
 * restartLoader stores a search string in mCurFilter and reloads, so onCreateLoader turns the
 * filter into a LIKE query. A tap opens WebViewActivity with the row id, and a long press shows an
 * action sheet that removes the archive on a new thread. onPrepareOptionsMenu hides the search
 * item while the list is empty, and onLoadFinished shows it again once rows arrive.
 */
package com.pelvaro.browser.archive;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;

import citrix.android.app.Activity;
import citrix.android.content.CursorLoader;

import com.pelvaro.browser.R;
import com.pelvaro.browser.WebViewActivity;
import com.pelvaro.browser.bookmark.Bookmark;
import com.pelvaro.browser.bookmark.ListViewAdapter;
import com.pelvaro.browser.contentprovider.BookmarkAndFeatureContentProvider;
import com.pelvaro.common.ui.ActionSheet;
import com.pelvaro.common.ui.BottomSheet;
import com.pelvaro.common.ui.ChatBubblePopupSheet;
import com.pelvaro.util.Util;

public class ArchivesListFragment extends ListFragment implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    // This is the Adapter being used to display the list's data.
    private SimpleCursorAdapter mAdapter;
    /**
     * Columns for the list adapter; _id is included because cursor adapters need it, and its value
     * becomes the id passed to the click handlers.
     */
    static final String[] sProjection = new String[] { "_id",
            "label", "url",
            "image", "favicon",
            "isFolder", "isPolicyBookmark", };

    /**
     * Used when the filter starts with http: one prefix pattern matched against both url and
     * label.
     */
    private static final String SINGLE_SLECTION = "((isArchived = ? AND (url LIKE ? OR label LIKE ?)))";

    /**
     * Used otherwise: five url patterns with scheme and www prefixes added, and the bare pattern
     * matched against label only.
     */
    private static final String COMBINED_SELECTION = "((isArchived = ? AND (url LIKE ? OR url LIKE ? OR url LIKE ? OR url LIKE ? OR url LIKE ? OR label LIKE ?)))";

    private LoaderManager mLm;
    private Menu mSearchMenu = null;
    /**
     * Search text set by restartLoader; null means no filter.
     */
    private String mCurFilter;
    private LoaderManager.LoaderCallbacks<Cursor> mCallbacks;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // No text to display if there is no data.
        setEmptyText(null);

        // Register a Context menu for this list view.
        registerForContextMenu(getListView());
        // The fragment handles both tap and long press itself.
        getListView().setOnItemClickListener(this);
        getListView().setOnItemLongClickListener(this);

        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The loader starts before the adapter is created, which is why onLoadFinished checks
        // mAdapter for null.
        initializeLoader();

        // Retained so that the instance and its loader state survive a configuration change.
        setRetainInstance(true);

        mAdapter = new ListViewAdapter(Activity.getApplicationContext(getActivity()), Bookmark.getFaviconSize(getActivity()));
        setListAdapter(mAdapter);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // id is the row _id from the adapter's cursor, which WebViewActivity receives as
        // FROM_ARCHIVE_ROW_ID.
        Intent intent = citrix.android.content.Intent.createObject(Activity.getApplicationContext(getActivity()), WebViewActivity.class);
        citrix.android.content.Intent.putExtra(intent, "FROM_ARCHIVE_ROW_ID", id);
        startActivity(intent);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Do nothing;
    }

    // Initializes the CursorLoader.
    private void initializeLoader() {
        mLm = getLoaderManager();
        // Create a callback that will be invoked when loading / loaded
        // are taking place
        mCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {

                String searchStr;
                String selection;
                String[] selectionArgs;

                 if (mCurFilter != null) {
                    // The filter is matched as a prefix by appending the LIKE wildcard %.
                    searchStr = mCurFilter + "%";
                    if (searchStr.startsWith("http")) {     // search has a http prefix
                        selection = SINGLE_SLECTION;
                        selectionArgs = new String[] { "1", searchStr, searchStr };
                    } else {
                        selectionArgs = new String[] { "1", "http://" + searchStr, "http://www." + searchStr,
                                "https://" + searchStr, "https://www." + searchStr, "www." + searchStr,
                                searchStr };
                        selection = COMBINED_SELECTION;
                    }
                } else {
                    // With no filter, every archived row is listed.
                    selection = "(isArchived = ?  )";
                    selectionArgs = new String[] { "1" };
                }

                // Creates and returns a new CursorLoader
                return CursorLoader.createObject(getActivity(), BookmarkAndFeatureContentProvider.CONTENT_URI,
                        sProjection, selection, selectionArgs, "_id ASC");
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                // Swap the new cursor in.
                if(mAdapter != null) {
                    // changeCursor closes the previous cursor.
                    mAdapter.changeCursor(data);
                }
                // if the search menu Item has already been created, set the visibility to visible.
                if(mSearchMenu != null)  {
                    // Set the visibility to VISIBLE only if the list has some item to search.
                    final MenuItem searchItem = mSearchMenu.findItem(R.id.menuItemSearch);
                    // This only shows the item; onPrepareOptionsMenu hides it when the list is
                    // empty.
                    if(searchItem != null &&  mAdapter != null && !mAdapter.isEmpty()) {
                        searchItem.setVisible(true);
                    }
                }
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
                // This is called when the last Cursor provided to
                // onLoadFinished()
                // above is about to be closed. We need to make sure we are
                // no
                // longer using it.
                mAdapter.changeCursor(null);
            }
        };

        // ArchivesQueryID is the same id that restartLoader and destroyLoader use, so all three
        // act on one loader.
        mLm.initLoader(this.ArchivesQueryID, null, mCallbacks);
    }

    /**
     * Remove the search menu if the list is empty
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        final MenuItem searchItem = menu.findItem(R.id.menuItemSearch);
        if(searchItem != null && mAdapter != null && mAdapter.isEmpty()) {
            searchItem.setVisible(false);
        }
        // Kept so that onLoadFinished can show the search item after data loads.
        mSearchMenu = menu;
    }

    /* (non-Javadoc)
     * @see android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id) {
        final Context context = Activity.getApplicationContext(this.getActivity());

        ActionSheet.IActionSheetCallback actionSheetCallback = new ActionSheet.IActionSheetCallback() {
            @Override
            public void onPrepareActionSheetView(Menu aSheetMenu) {
                // Do not use this function
            }

            @Override
            public void onDismiss() {
                // Do not use this method
            }

            @Override
            public void onActionSheetOptionClick(MenuItem aMenuItem) {
                // Every option removes the archive; the database work runs on a new thread, off
                // the UI thread.
                new Thread(new ArchiveRemover(context, id)).start();
            }
        };

        ActionSheet actionSheet;

        // Tablets get a popup anchored to the pressed row and phones get a bottom sheet; both use
        // the same menu and callback.
        if (Util.isTablet(getActivity())) {
            actionSheet = (ActionSheet) new ChatBubblePopupSheet(getActivity(), citrix.android.content.Context.getString(context, R.string.selectAction), R.menu.archives_action_menu, view, actionSheetCallback);
        }
        else {
            actionSheet = new BottomSheet(getActivity(), citrix.android.content.Context.getString(context, R.string.selectAction), R.menu.archives_action_menu, actionSheetCallback);
        }
        actionSheet.show();

        // Returning true consumes the long press, so no tap is delivered with it.
        return true;
    }

    private final int ArchivesQueryID = 0;

    /**
     * Requires initializeLoader to have run, since mLm is set there; passing null clears the
     * filter.
     */
    public void restartLoader(String searchString) {
        mCurFilter = searchString;
        mLm.restartLoader(this.ArchivesQueryID, null, mCallbacks);
    }

    @Override
    public void onDestroy() {
        // Destroys the loader before the fragment goes away.
        mLm.destroyLoader(this.ArchivesQueryID);
        super.onDestroy();
    }

}
