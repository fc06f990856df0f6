package com.pelvaro.browser.downloads;

import android.content.Context;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;

import com.pelvaro.Log;
import com.pelvaro.browser.WebViewDownloadManager;
import com.pelvaro.browser.downloads.content.DownloadContentDBManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Downloads of blob: URLs, which only the page can read: the page is given a script that reads
 * the blob as a data URL and hands it to this interface ("BlobSupport"), which writes the file
 * into the download folder and records it.
 */
public class JavaScriptInterface {
    private static final String TAG = "JavaScriptInterface";
    private static final String BLOB_FILE_PREFIX = "download_";

    private final DownloadContentDBManager mContentManager;
    private final Context mContext;

    public JavaScriptInterface(DownloadContentDBManager contentManager, Context context) {
        mContentManager = contentManager;
        mContext = context.getApplicationContext();
    }

    /** A javascript: URL that reads the blob and passes it to BlobSupport.getBase64FromBlobData. */
    public static String getBase64StringFromBlobUrl(String blobUrl, String mimeType) {
        return "javascript: var xhr = new XMLHttpRequest();"
                + "xhr.open('GET', '" + blobUrl + "', true);"
                + "xhr.responseType = 'blob';"
                + "xhr.onload = function(e) {"
                + "  if (this.status == 200) {"
                + "    var reader = new FileReader();"
                + "    reader.readAsDataURL(this.response);"
                + "    reader.onloadend = function() {"
                + "      BlobSupport.getBase64FromBlobData(reader.result, '" + mimeType + "');"
                + "    };"
                + "  }"
                + "};"
                + "xhr.send();";
    }

    /** Writes the data URL's bytes to a file named after the time and the MIME type's extension. */
    @JavascriptInterface
    public void getBase64FromBlobData(String dataUrl, String mimeType) {
        int comma = dataUrl.indexOf(',');
        byte[] bytes = Base64.decode(comma >= 0 ? dataUrl.substring(comma + 1) : dataUrl, Base64.DEFAULT);
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        String name = BLOB_FILE_PREFIX + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date())
                + (extension == null ? "" : "." + extension);
        File file = new File(WebViewDownloadManager.getUserDownloadDirectory(mContext), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            Log.e(TAG, "Could not write the blob: " + e.getMessage());
            return;
        }
        mContentManager.addCompletedDownload("blob", file, mimeType);
    }
}
