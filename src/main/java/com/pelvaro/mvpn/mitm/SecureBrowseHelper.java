/*
 * Static helpers that fetch a configuration text through SecureBrowseConfigFetcher and read a path
 * value from it.
 */
package com.pelvaro.mvpn.mitm;

import android.content.Context;
import android.text.TextUtils;

import java.util.concurrent.CancellationException;

public class SecureBrowseHelper {

    public static String parseSecureBrowsePrefix(String configStr) {
        String path = null;
        if (!(TextUtils.isEmpty(configStr))) {
            // The text is split on LF or CRLF, and the result is whatever follows "SB:" on the
            // first line that starts with it; for example, "X:1\r\nSB:abc" yields "abc", while an
            // empty input, a null input or no such line yields null.
            String[] lines = configStr.split("\\r?\\n");
            if (null != lines && lines.length > 0) {
                for (String s : lines) {
                    if (s.startsWith("SB:")) {
                        path = s.substring(3);
                        break;
                    }
                }
            }
        }
        return path;
    }

    /**
     * The uid parameter receives the host passed in by PrefixFetchTask, and a
     * CancellationException from the fetcher is declared to propagate to the caller.
     */
    public static String fetchPrefix(String configUrl, String uid, Context context)
            throws CancellationException {

        SecureBrowseConfigFetcher prefsFetchTask = new SecureBrowseConfigFetcher(configUrl, uid, context);
        return prefsFetchTask.fetchConfig();
    }
}
