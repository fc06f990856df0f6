/*
 * Saves a captured web page as an offline archive on a background thread. doInBackground checks
 * the MIME boundaries of an .mhtml file, then either records the page through
 * ArchiveProviderHelper.updateOnArchive or deletes the rejected file. onPostExecute runs on the UI
 * thread with that result, shows a success or failure toast and sends a matching analytics event.
 * Both stages read the values given to the constructor, and an AsyncTask can be executed only
 * once, so one instance serves one save.
 */
package com.pelvaro.browser.archive;

import android.content.Context;
import android.os.AsyncTask;

import com.pelvaro.Log;
import com.pelvaro.browser.R;
import com.pelvaro.browser.UserAlert;
import com.pelvaro.browser.analytics.AnalyticsHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class ArchiveDBUpdater extends AsyncTask<String, Void, Boolean> {

    private byte[] mFavIcon;
    private String mURL,mLabel;
    private Context mContext;
    boolean mIsBookMark = false;
    String mArchiveFileLocation;
    private final static String TAG = "ArchiveDBUpdater";

    public ArchiveDBUpdater(Context aContext, String aLabel, String aURL,byte[] aFavIcon, String aArchiveFileLocation) {
        super();
        mContext = aContext;
        mLabel = aLabel;
        mURL = aURL;
        mFavIcon = aFavIcon;
        mArchiveFileLocation = aArchiveFileLocation;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(String... arg0) {
        // The file is checked before any database write, so a broken archive never gets a row;
        // paths not ending in .mhtml pass without being read.
        Boolean isUpdated = checkValidityofMHTML();
        if (isUpdated) {
            // The result becomes the database outcome: false if the row update changed nothing or
            // the insert returned null.
            isUpdated = ArchiveProviderHelper.updateOnArchive(
                    citrix.android.content.Context.getContentResolver(mContext), mLabel, mURL, mFavIcon,
                    mArchiveFileLocation);
        } else {
            // A rejected file is removed so no file without a row is left in storage; a failed
            // delete is only logged and the task still returns false.
            File mhtmlFile = new File(mArchiveFileLocation);
            if(mhtmlFile.exists() && !mhtmlFile.delete()) {
                Log.e(TAG, "Failed to delete file : " + mArchiveFileLocation);
            }
        }
        return isUpdated;
    }

    /**
     * Check if the MHTML file is valid
     * Look for the MIME boundries using the "--" labels as specified in the MHTML format
     * Also check the final boundary '--' if its the last
     */
    private boolean checkValidityofMHTML()      {
        // Starts true so that any path not ending in .mhtml is accepted without opening the file.
        boolean mhtmlValid = true;

        if (mArchiveFileLocation.endsWith(".mhtml")) {

            // get the first boundary string looking from the top
            String boundaryString = null;
            BufferedReader mhtmlBufferedReader = null;
            File mhtmlFile = null;
            try {
                // Set to false once reading begins, so an IOException while opening or reading
                // leaves the file marked invalid.
                mhtmlValid = false;     // initialize to false
                mhtmlFile = new File(mArchiveFileLocation);
                FileInputStream mhtmlInputStream = new FileInputStream(mhtmlFile);
                mhtmlBufferedReader = new BufferedReader (new InputStreamReader(mhtmlInputStream));

                // look for the first mime boundary
                String currentLine = mhtmlBufferedReader.readLine();
                boolean boundaryFound = false;
                // Scans until the first line that begins with "--", which is taken as the boundary
                // marker.
                while (currentLine != null) {
                    if (currentLine.startsWith("--")) {
                        boundaryString = currentLine;
                        boundaryFound = true;
                        break;
                    }
                    currentLine = mhtmlBufferedReader.readLine();
                }

                // a file without any boundary is accepted as valid
                if (boundaryFound && (boundaryString.endsWith("--")) && (mhtmlBufferedReader.readLine() == null)) {
                    // A file is rejected only when its first boundary line is also a closing one
                    // (it ends in "--") and no line follows it: a file whose only boundary line is
                    // a final "--abc--" fails, while "--abc" followed by more lines passes.
                    Log.e(TAG, "Invalid Archived File");
                } else {
                    mhtmlValid = true;
                }

            } catch (IOException e) {
                Log.e(TAG, Log.getStackTraceString(e));
            } finally {
                // Closing the reader also closes the wrapped FileInputStream.
                if (mhtmlBufferedReader != null) {
                    try {
                        mhtmlBufferedReader.close();
                    }catch(IOException ex)  {
                        Log.e(TAG, Log.getStackTraceString(ex));
                    }
                }
            }
        }
        return mhtmlValid;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        int textId;
        // A null result is treated as a failure.
        if (result != null && result) {
            textId = R.string.web_page_archived;
            AnalyticsHelper.sendEvent("WebViewEvents",
                    "OfflinePageSaved", "Success", mContext);
        } else {
            textId = R.string.set_web_archive_failed;
            AnalyticsHelper.sendEvent("WebViewEvents",
                    "OfflinePageSaved", "Failure", mContext);
        }
        UserAlert.showToast(citrix.android.content.Context.getApplicationContext(mContext), textId);
    }

}
