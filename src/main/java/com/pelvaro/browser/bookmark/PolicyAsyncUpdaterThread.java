/*
 * Rebuilds the stored policy bookmarks from a preloaded-bookmark string on a worker thread. The
 * string is compared with the copy saved by MobileBrowserApplication. If the string is empty, the
 * empty string is saved and all policy rows are removed. If it differs, old rows are removed, the
 * new string is saved, and it is parsed into a PreloadedBookmark graph. The graph's rows are then
 * walked, inserting each neighbour node under the database id recorded for its parent. If the
 * string is unchanged, nothing happens.
 */
package com.pelvaro.browser.bookmark;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.text.TextUtils;

import com.pelvaro.Log;
import com.pelvaro.browser.MobileBrowserApplication;
import com.pelvaro.browser.contentprovider.BookmarkProviderWrapper;
import com.pelvaro.browser.policies.Graph;
import com.pelvaro.browser.policies.Node;
import com.pelvaro.browser.policies.PreloadedBookmark;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

// Replaces the stored policy bookmarks whenever the preloaded bookmark content changes
public class PolicyAsyncUpdaterThread extends Thread {

	private static final String TAG = 
			PolicyAsyncUpdaterThread.class.getName();
	private Context mContext = null;
	private String mPreloadedBookmark;
	
	public  PolicyAsyncUpdaterThread(Context context, String preloadBookmark) {
		mContext = context;
		mPreloadedBookmark = preloadBookmark; 
	}
	
	@Override
	public void run() {
		MobileBrowserApplication mobileBrowserApplication= (MobileBrowserApplication)
				citrix.android.content.Context.getApplicationContext(mContext);		
		//if preload bookmark content is empty clear existing policy bookmarks
		if(TextUtils.isEmpty(mPreloadedBookmark)) {
			mobileBrowserApplication.writePreloadedBookmark(mPreloadedBookmark);
			BookmarkProviderWrapper.removeAllPolicyBookmarks(
					citrix.android.content.Context.getContentResolver(mContext));
		}
		//if the current preload bookmark content is not same as older content
		//delete existing items and insert
		else if(!mPreloadedBookmark.equals(mobileBrowserApplication.getPreloadedBookmark())) {
			BookmarkProviderWrapper.removeAllPolicyBookmarks(
					citrix.android.content.Context.getContentResolver(mContext));
			// Saving before parsing means a later run with the same string skips the rebuild,
			// whether or not this run's insert succeeded.
			mobileBrowserApplication.writePreloadedBookmark(mPreloadedBookmark);
			PreloadedBookmark preloadBookmark = new PreloadedBookmark(mPreloadedBookmark);
			List<PreloadedBookmark.BookmarkDetails> listBookmarks;
			listBookmarks = preloadBookmark.parseBookmarks();
			// A null list leaves no policy rows, since removal and saving have already happened.
			if(listBookmarks != null) {
				if (preloadBookmark.insertPreloadedBookmark(listBookmarks)) {
					//the preloaded bookmarks are now in the graph,
					//so traverse it and populate the content provider
					Graph graphRef = preloadBookmark.getGraph();
					Uri retUri = null;
					// graph index -> id of the inserted row, used as immediate parent of its children
					HashMap<Integer, Integer> parentChild = new HashMap<Integer, Integer>();
					// Children found in graph row 0 get immediateParent 0, so they sit at the top
					// level.
					parentChild.put(0, 0);
					ArrayList<String> urlList = new ArrayList<String>();
					
					// Rows are visited in ascending order. A row's parent id is known only if the
					// node with that index was inserted while walking an earlier row; otherwise
					// the lookup yields null.
					for(int row = 0; row < graphRef.getIndexCount(); row++) {
						LinkedList<Node> neighbours = graphRef.getNeighbours(row);
						if(neighbours != null) {
							try{
								for (Node node : neighbours) {
									ContentValues insertValue = new ContentValues();
									insertValue.put("immediateParent", parentChild.get(row));
									insertValue.put("isPolicyBookmark", 1);
									// A non-empty folder name makes a folder row with no url;
									// otherwise the node becomes a link row.
									if(!TextUtils.isEmpty(node.getFolderName())) {
										insertValue.put("isFolder", 1);
										insertValue.put("label", node.getFolderName());
									}
									else {
										insertValue.put("label", node.getLabel());
										// urlList holds every URL inserted in this run, so a
										// repeat anywhere in the tree aborts. For example, the
										// same URL under two different folders throws on the
										// second one.
										if(urlList.contains(node.getUrl())) {
											throw new SQLiteConstraintException();
										}
										else {
											insertValue.put("url", node.getUrl());
											urlList.add(node.getUrl());
										}
									}
									// Folders and links are both marked as bookmarks.
									insertValue.put("isBookmark", 1);
									retUri = BookmarkProviderWrapper.
											insertBookmark(citrix.android.content.Context.
													getContentResolver(mContext), insertValue);
									if(retUri == null) {
										throw new SQLiteConstraintException();
									}
									
									// The last Uri segment is taken as the new row id, e.g. "42".
									// It is stored under the node's graph index so the node's own
									// children use 42 as their parent.
									String retUrl = retUri.getLastPathSegment();
									if(retUrl == null) {
										throw new SQLiteConstraintException();
									}
									else {
										parentChild.put(node.getIndex(), Integer.valueOf(retUrl));
									}
								}
							} catch(SQLiteConstraintException sqlUniqueException) {
								// Any of the three throws lands here. All policy rows, including
								// those inserted earlier in this run, are removed, and break ends
								// the row loop.
								Log.w(TAG, "Bookmark parsing failed. " +
										"There are duplicate urls in preloaded bookmarks");
								BookmarkProviderWrapper.removeAllPolicyBookmarks(
										citrix.android.content.Context.getContentResolver(mContext));
								break;
							}
						}
					}
				}
				else {
					Log.i(TAG, "Bookmark parsing failed");
				}
			}
		}
	}
}
