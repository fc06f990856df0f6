/*
 * Holds a bookmark row together with its archive file path, read from a cursor, and can load a
 * non-MHTML archive file into memory as a string. preLoadIfNotMimeHTML must run before
 * getWebArchiveAsString, which returns null until then. MHTML archives are never loaded, so the
 * string stays null for them.
 */
package com.pelvaro.browser.archive;

import android.database.Cursor;
import android.text.TextUtils;

import com.pelvaro.Log;
import com.pelvaro.browser.bookmark.BookmarkItem;
import com.pelvaro.util.IOUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class ArchivedPageInfo extends BookmarkItem {

    private String mArchiveLocation;
    private final static String TAG = "ArchivedPageInfo";
    private String mPreLoadedWebArchiveString;

    public ArchivedPageInfo(Cursor aCursor) {
        super(aCursor);
        // The cursor's projection must include archiveLocation; the lookups in
        // ArchiveProviderHelper pass ArchivesProjection.
        mArchiveLocation = aCursor.getString(aCursor.getColumnIndex("archiveLocation"));
    }


    public String getArchiveLocation()   {
        return mArchiveLocation;
    }

    public boolean isMIMEHTMLFormat()    {
        return (!TextUtils.isEmpty(mArchiveLocation) && (mArchiveLocation.endsWith(".mhtml")));
    }

     /**
     * pre-load if this is html format
      * since mhtml files cannot be preloaded
     */
    public boolean preLoadIfNotMimeHTML()     {
        boolean success = false;

        // An empty location does not count as MHTML, so the read is tried, fails with
        // FileNotFoundException and returns false.
        if (!isMIMEHTMLFormat())    {    // can preload if it is  not MIME HTML
            java.io.FileInputStream webArchiveStream = null;
            try {
                webArchiveStream = new java.io.FileInputStream(new java.io.File(mArchiveLocation));
                mPreLoadedWebArchiveString = IOUtils.toString(webArchiveStream);
                success = true;
            } catch (FileNotFoundException e) {
                Log.e(TAG, Log.getStackTraceString(e));
            } catch (IOException ex)  {
                Log.e(TAG, Log.getStackTraceString(ex));
            } finally {
                try {
                    if(webArchiveStream != null) webArchiveStream.close();
                } catch (IOException ex)  {
                    Log.e(TAG, Log.getStackTraceString(ex));
                }
            }
        } else {
            // An MHTML file reports success without being read, and its string stays null.
            success = true;
        }
        return success;
    }

    public String getWebArchiveAsString()    {
        return mPreLoadedWebArchiveString;
    }

}
