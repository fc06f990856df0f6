/*
 * Shows bookmarks from the bookmark content provider in a list: either the children of one folder
 * or, when a search filter is set, all matching non-folder bookmarks. A single loader with id 0
 * builds the query from rootLevel and mCurFilter and feeds the resulting cursor into the adapter;
 * restartLoader changes the filter and reruns it. Tapping a folder pushes a new instance of this
 * fragment for that folder onto the back stack, tapping a bookmark opens it in the web view, and a
 * long press offers copy, edit and remove. The add menu item opens a dialog prefilled from the
 * hosting activity.
 */
package com.pelvaro.browser.bookmark;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.app.LoaderManager;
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
import com.pelvaro.browser.contentprovider.BookmarkAndFeatureContentProvider;
import com.pelvaro.browser.contentprovider.BookmarkProviderWrapper;
import com.pelvaro.common.ui.ActionSheet;
import com.pelvaro.common.ui.BottomSheet;
import com.pelvaro.common.ui.ChatBubblePopupSheet;
import com.pelvaro.util.Util;

public class CustomListFragment extends ListFragment
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Columns fetched by every query built in onCreateLoader.
     */
    static final String[] projection = { "_id", "label", "url", "image", "favicon", "isFolder",
        "isPolicyBookmark" };
    
    SimpleCursorAdapter mAdapter;
    String mCurFilter;
    Bookmark mActivity;
    Menu menu = null;
    LoaderManager mLm;
    /**
     * Id of the folder whose children are listed; 0 means the top level. Set through setRootLevel
     * before the fragment is added.
     */
    int rootLevel = 0;
    
    /**
     * Search query: a bookmark that is not a folder, whose URL or label matches the filter. Takes
     * four arguments in that order.
     */
    private static final String 
        SINGLE_SLECTION = "((isBookmark = ? " + 
                "AND isFolder != ?  )AND (url LIKE ? OR label LIKE ?))";
    /**
     * Like the single form, but the URL is tried against five prefixed variants before the label
     * is checked, for eight arguments in all.
     */
    private static final String 
    COMBINED_SELECTION = "((isBookmark = ? " + 
            "AND isFolder != ?  ) AND (url LIKE ? OR " +
            "url LIKE ? OR " +
            "url LIKE ? OR " +
            "url LIKE ? OR " +
            "url LIKE ? OR " +
            "label LIKE ?))";

    LoaderManager.LoaderCallbacks<Cursor> mCallbacks;
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setEmptyText(null);

        registerForContextMenu(getListView());
        getListView().setOnItemClickListener(this);
        getListView().setOnItemLongClickListener(this);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Starts loader 0 before mAdapter is assigned below, which is why onLoadFinished tolerates
        // a null adapter.
        initializeLoader();
        
        mActivity = (Bookmark) getActivity();
        
        // Retain everything across activity restarts, e.g. on device rotation.
        setRetainInstance(true);
        
        // The favicon size comes from the hosting activity's cached, density-based value.
        mAdapter = new ListViewAdapter(Activity.getApplicationContext(mActivity), Bookmark.getFaviconSize(mActivity));
        setListAdapter(mAdapter);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {

        BookmarkItem item = BookmarkProviderWrapper.getBookmarkById(Activity.getContentResolver(mActivity), id);
        if (item == null)
            return;

        // A folder opens as a new instance of this fragment scoped to the folder's id, replacing
        // the current one and recorded on the back stack so Back returns to the parent level.
        if (item.getFolder() == 1) {
            // fragment for the folder.
            CustomListFragment fragment = new CustomListFragment();
            fragment.setRootLevel((int)id);
            FragmentTransaction fragmentTransaction = mActivity.getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_content, fragment);
            fragmentTransaction.addToBackStack( null );
            fragmentTransaction.commit();
        } else {
            loadBookmark(item.getUrl());
        }
    }

    private void initializeLoader() {
        mLm = getLoaderManager();

        mCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
           
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                
                String filter = mCurFilter + "%";
                String[] filterArgs;
                String selection;
                if (mCurFilter != null) {
                    // A filter already starting with http is matched as typed against URL and
                    // label, without extra prefixes.
                    if(filter.startsWith("http")){
                        // Both leading arguments are 1: bookmarks only, with folders excluded.
                        String[] newfilterArgs = { "1", "1", filter, filter };
                        filterArgs = newfilterArgs;
                        selection = SINGLE_SLECTION;
                    } else {
                        String[] newfilterArgs = { "1", "1", "http://" + filter,
                            "http://www." + filter, "https://" + filter, "https://www." + filter, "www." + filter,
                            filter };
                        
                        filterArgs = newfilterArgs;
                        selection = COMBINED_SELECTION;
                    }
                } else {
                    // Without a filter, only the direct children of rootLevel are listed; 0
                    // selects the top level.
                    String[] newfilterArgs = { "1", rootLevel == 0 ? "0" : Integer.toString(rootLevel) };
                    filterArgs = newfilterArgs;
                    selection = "(isBookmark = ?  AND immediateParent = ? )";
                }
                return CursorLoader.createObject(getActivity(),
                        BookmarkAndFeatureContentProvider.CONTENT_URI, projection,
                        selection, filterArgs, "_id ASC");
            }

            @Override
            public void onLoadFinished(Loader<Cursor> l, Cursor data) {
                // changeCursor closes the cursor it replaces, so old results are not leaked across
                // reloads.
                if(mAdapter != null) {
                    mAdapter.changeCursor(data);
                }
                // The search item is only made visible here, once results exist; hiding it when
                // the list is empty happens in onPrepareOptionsMenu, which saves the menu used
                // here.
                if (menu != null) {
                    MenuItem item = menu.findItem(R.id.menuItemSearch);
                    if(item != null && mAdapter != null){
                        if (!mAdapter.isEmpty()) {
                            item.setVisible(true);
                        }
                    }
                }
            }

            @Override
            public void onLoaderReset(Loader<Cursor> arg0) {
                mAdapter.changeCursor(null);
            }
        };

        // Loader id 0 is the one restartLoader reruns and onDestroy destroys.
        mLm.initLoader(0, null, mCallbacks);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.menuItemSearch);
        
        if(item != null && mAdapter != null) {
            if (mAdapter.isEmpty()) {
                item.setVisible(false);
            }
        }
        // Kept so onLoadFinished can show the search item when a later load returns rows.
        this.menu = menu;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.menuItemAdd:
            addBookmark();
            handled = true;
            break;
        }
        return handled;
    }

    private void addBookmark() {

        Bookmark activity = (Bookmark) getActivity();
        String activityTitle = activity.getUrlTitle();

        // Prefilled with the URL currently shown in the web view and with the title and favicon
        // the activity received in its intent.
        DialogFragment bookmarksDialog = AddBookmarkDialogFragment.newInstance(WebViewActivity.getUrlText(), activityTitle,
                activity.getFavicon());
        bookmarksDialog.show(activity.getFragmentManager().beginTransaction(), "addBookMark");
    }

    private void loadBookmark(String url) {
        // The web view activity receives the URL under APP_URL, together with a fromBookmarks
        // flag.
        Intent i = citrix.android.content.Intent.createObject(mActivity, WebViewActivity.class);
        citrix.android.content.Intent.putExtra(i, "APP_URL", url);
        citrix.android.content.Intent.putExtra(i, "fromBookmarks", true);
        // Transfer the URL to web view activity
        startActivity(i);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long id) {
        BookmarkItem item = BookmarkProviderWrapper.getBookmarkById(Activity.getContentResolver(mActivity), id);
        
        if (item == null)
            return true;

        // Long-pressing a folder just opens it, as a tap would.
        if (item.getFolder() != 0) {
            onItemClick(arg0, arg1, position, id);
            return true;
        }

        final BookmarkItem item_final = item;

        ActionSheet.IActionSheetCallback sheetCallback = new ActionSheet.IActionSheetCallback() {
            @Override
            public void onPrepareActionSheetView(Menu menu) {
                // Bookmarks set by policy lose the edit and remove options.
                if (item_final.getFolder() == 0 && item_final.isSetByPolicy()) {
                	menu.removeItem(R.id.menuItemEdit);
                	menu.removeItem(R.id.menuItemRemove);
                }
            }

            @Override
            public void onActionSheetOptionClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                case R.id.menuItemCopy: {
                    Util.setPrimaryClip("url", item_final.getUrl(), mActivity);
                }
                    break;
                case R.id.menuItemEdit: {

                    // Editing passes the bookmark id, whereas the add dialog passes a favicon
                    // instead.
                    DialogFragment bookmarksDialog = AddBookmarkDialogFragment.newInstance(item_final.getUrl(),
                            item_final.getTitle(), id);
                    bookmarksDialog.show(mActivity.getFragmentManager().beginTransaction(), "editBookMark");

                }
                    break;
                case R.id.menuItemRemove:
                    // Deletion runs on its own thread, keeping the content provider call off the
                    // UI thread.
                    new Thread(new DeleteBookmark(mActivity, id)).start();
                    break;
                }
            }

            @Override
            public void onDismiss() {
                
            }
        };

        // On tablets the options appear in a bubble anchored to the pressed row; on phones they
        // appear in a bottom sheet.
        if (Util.isTablet(getActivity())) {
            new ChatBubblePopupSheet(getActivity(), R.menu.bookmark_longpress_menu, arg1, sheetCallback).show();
        } else {
            new BottomSheet(getActivity(), R.menu.bookmark_longpress_menu, sheetCallback).show();
        }

        // Returning true consumes the long press so that the item click does not also fire.
        return true;
    }

    public SimpleCursorAdapter getAdapter() {
        return mAdapter;
    }
    
    /**
     * Shows the list, animated only when the fragment is resumed.
     */
    public void showList() {
        if(isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    public void restartLoader(String filter) {
        mCurFilter = filter;
        // Requires initializeLoader to have run, since mLm is set there.
        mLm.restartLoader(0, null, mCallbacks);
    }

    public void setRootLevel(int level)
    {
        rootLevel = level;
    }
    
    @Override
    public void onDestroy() {
        // mLm is null if onCreateView never ran.
        if(mLm != null) {
            mLm.destroyLoader(0);        
        }
        super.onDestroy();
    }
}
