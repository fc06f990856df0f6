/*
 * Carries browser settings between the app and this Gson-annotated object: export copies
 * bookmarks, home page, popup, theme and force-dark values into the fields, and import writes them
 * back. Export runs ExportSettingsTask on a background thread, which fills mHomePage,
 * mBookMarkList and the three flags and then notifies the exporter activity on the main thread.
 * Import applies the three flags to the application at once on the calling thread. It then starts
 * ImporterAsyncTask to insert the bookmarks and home page through the content provider, and
 * reports success to the importer activity. The fields are the state shared between that
 * background work and whoever reads or fills this object.
 */
package com.pelvaro.browser.settings;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.text.TextUtils;

import citrix.android.app.Activity;

import com.pelvaro.Log;
import com.pelvaro.browser.MobileBrowserApplication;
import com.pelvaro.browser.PreferenceExporterActivity;
import com.pelvaro.browser.PreferenceImporterActivity;
import com.pelvaro.browser.contentprovider.BookmarkAndFeatureContentProvider;
import com.pelvaro.browser.contentprovider.BookmarkProviderWrapper;
import com.pelvaro.browser.homepage.HomePageProviderHelper;
import com.pelvaro.util.Util;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

public class PreferenceMapper {

	/**
	 * Stays null when no row is flagged as home page; a null value makes import skip the home page
	 * update.
	 */
	@SerializedName("home_page")
	private BookmarkPreferenceMapper mHomePage;

	@SerializedName("bookmark")
	private ArrayList<BookmarkPreferenceMapper> mBookMarkList = new ArrayList<BookmarkPreferenceMapper>();

	@SerializedName("enable_popup")
	private boolean mIsPopupEnabled;

	@SerializedName("app_theme")
	private int mAppTheme;

	@SerializedName("force_dark")
	private boolean mIsForceDarkEnabled;

	private final static String TAG = "PreferenceMapper";

	public void exportPreferences(PreferenceExporterActivity preferenceExporterActivity){
		new ExportSettingsTask(preferenceExporterActivity).execute();
	}

	public void importPreferences(PreferenceImporterActivity importerActivity){
		MobileBrowserApplication application = (MobileBrowserApplication)MobileBrowserApplication.getCurrentApplicationContext();
		// These three settings are applied before the bookmark task starts, so they stay applied
		// even when the batch later fails.
		application.writePopupOption(mIsPopupEnabled);
		application.setAppTheme(mAppTheme);
		application.setForceDarkEnabled(mIsForceDarkEnabled);
		new ImporterAsyncTask(importerActivity).execute();
	}

	class ImporterAsyncTask extends AsyncTask<Void, Void, Boolean> {

		private PreferenceImporterActivity mActivity;

		public ImporterAsyncTask(PreferenceImporterActivity activity) {
			mActivity = activity;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if(mBookMarkList != null) {
				ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
				// One ContentValues is reused for every row; clear() stops a key from the previous
				// bookmark, such as favicon, from carrying into a row that has none.
				ContentValues cv = new ContentValues();
				for (int i = 0; i < mBookMarkList.size(); i++) {
					BookmarkPreferenceMapper mapper = mBookMarkList.get(i);
					cv.clear();
					final String favIcon = mapper.getFavIcon();
					// The favicon is stored only for a non-empty string; otherwise the row is
					// inserted without that column.
					if(!TextUtils.isEmpty(favIcon)){
						cv.put("favicon", Util.convertStringToBytes(favIcon));
					}
					cv.put("label", mapper.getTitle());
					cv.put("url", mapper.getUrl());
					// Every imported row is flagged as a bookmark, matching the isBookmark check
					// the export side uses.
					cv.put("isBookmark", 1);
					operationList.add(ContentProviderOperation.newInsert(BookmarkAndFeatureContentProvider.CONTENT_URI).withValues(cv).build());
				}

				try {
					ContentResolver contentResolver = Activity.getContentResolver(mActivity);
					// All inserts go in one batch; a RemoteException or
					// OperationApplicationException skips the home page step, and the task reports
					// false.
					contentResolver.applyBatch("com.pelvaro.browser.contentprovider.BookmarkAndFeatureContentProvider", operationList);
					if(mHomePage != null){
						HomePageProviderHelper.insertOrUpdateHomePage(
								contentResolver, mHomePage.getTitle(),
								mHomePage.getUrl(), null, false);
					}
					return true;
				} catch (RemoteException e) {
					Log.e(PreferenceImporterActivity.TAG, e.getLocalizedMessage());
				} catch (OperationApplicationException e) {
					Log.e(PreferenceImporterActivity.TAG, e.getLocalizedMessage());
				}
			}
			// Also reached when mBookMarkList is null, so the home page is not applied in that
			// case either.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the main thread, with true only when the batch and the optional home page
			// update finished without either caught exception.
			mActivity.onPreferencesImported(result);
		}
	}

	class ExportSettingsTask extends AsyncTask<Void, Void, Void> {

		private PreferenceExporterActivity mActivity;

		private ExportSettingsTask(PreferenceExporterActivity activity) {
			mActivity = activity;
		}

		@Override
		protected Void doInBackground(Void[] params) {
			try {
				exportPreferences();
			} catch (ParserConfigurationException | TransformerException e) {
				// A failure is only logged; onPostExecute still runs, so the activity is notified
				// even when the fields were only partly filled.
				Log.e(TAG, Log.getStackTraceString(e));
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			mActivity.onPreferenceExported();
		}

		private void exportPreferences() throws ParserConfigurationException, TransformerException {

			ContentResolver cr = Activity.getContentResolver(mActivity);
			exportBookmarks(cr);
			exportPopupPreference();
			exportDarkModePreferences();
		}

		private void exportBookmarks(ContentResolver cr){
			Cursor c = BookmarkProviderWrapper.getAllBookmarksAndHomepage(cr);
			if (c != null) {
				while (c.moveToNext()) {
					String title = c.getString(c.getColumnIndex("label"));
					String url = c.getString(c.getColumnIndex("url"));
					String homePage = Integer.toString(c.getInt(c.getColumnIndex("isHomePage")));
					String bookmark = Integer.toString(c.getInt(c.getColumnIndex("isBookmark")));
					// The two flags are checked separately: a row with both isHomePage and
					// isBookmark equal to 1 becomes the home page and also a bookmark, and if
					// several rows are flagged as home page the last one read wins.
					if(homePage.equals("1")){
						BookmarkPreferenceMapper mapper = new BookmarkPreferenceMapper();
						mapper.setTitle(title);
						mapper.setUrl(url);
						mHomePage = mapper;
					}

					if(bookmark.equals("1")){
						// A null blob leaves the favicon unset rather than storing an empty
						// string.
						byte[] data = c.getBlob(c.getColumnIndex("favicon"));
						BookmarkPreferenceMapper mapper = new BookmarkPreferenceMapper();
						mapper.setTitle(title);
						mapper.setUrl(url);
						if(data != null) {
							mapper.setFavIcon(Util.convertBytesToString(data));
						}
						mBookMarkList.add(mapper);
					}
				}
				c.close();
			}
		}

		private void exportPopupPreference(){
			MobileBrowserApplication application = (MobileBrowserApplication)MobileBrowserApplication.getCurrentApplicationContext();
			mIsPopupEnabled = application.isPopupEnabled();
		}

		private void exportDarkModePreferences() {
			MobileBrowserApplication application = (MobileBrowserApplication)MobileBrowserApplication.getCurrentApplicationContext();
			mAppTheme = application.getAppTheme();
			mIsForceDarkEnabled = application.getForceDarkEnabled();
		}
	}
}
