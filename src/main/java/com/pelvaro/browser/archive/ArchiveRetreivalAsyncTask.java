package com.pelvaro.browser.archive;

import android.content.Context;
import android.os.AsyncTask;

import com.pelvaro.Log;

/**
 * Reads an offline page's row (and, for a web archive, its content) in the background, then
 * hands the page to the callback on the main thread.
 */
public class ArchiveRetreivalAsyncTask extends AsyncTask<Long, Void, ArchivedPageInfo> {
    private static final String TAG = "ArchiveRetreivalAsyncTask";

    /** Loads the retrieved page; answers whether it was loaded. */
    public interface IArchiveRetreivalOperationsCallback {
        boolean loadArchive(ArchivedPageInfo info);
    }

    /** Told whether the page could be retrieved. */
    public interface IArchiveRetreivalCallback {
        void onRetreivalSuccess(ArchivedPageInfo pageInfo);

        void onRetreivalFailed();
    }

    private final Context mContext;
    private IArchiveRetreivalOperationsCallback mOperationsCallback;
    private IArchiveRetreivalCallback mCallback;

    public ArchiveRetreivalAsyncTask(Context context, IArchiveRetreivalOperationsCallback callback) {
        mContext = context;
        mOperationsCallback = callback;
    }

    public ArchiveRetreivalAsyncTask(Context context, IArchiveRetreivalCallback callback) {
        mContext = context;
        mCallback = callback;
    }

    @Override
    protected ArchivedPageInfo doInBackground(Long... rowIds) {
        ArchivedPageInfo info = ArchiveProviderHelper.getArchivedPage(
                citrix.android.content.Context.getContentResolver(mContext), rowIds[0]);
        if (info != null && !info.preLoadIfNotMimeHTML()) {
            Log.e(TAG, "Could not read the archive of row " + rowIds[0]);
            return null;
        }
        return info;
    }

    @Override
    protected void onPostExecute(ArchivedPageInfo info) {
        if (mOperationsCallback != null) {
            if (info != null) {
                mOperationsCallback.loadArchive(info);
            }
        } else if (mCallback != null) {
            if (info != null) {
                mCallback.onRetreivalSuccess(info);
            } else {
                mCallback.onRetreivalFailed();
            }
        }
    }
}
