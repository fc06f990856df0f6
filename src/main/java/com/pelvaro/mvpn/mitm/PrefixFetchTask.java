/*
 * A Callable that fetches a configuration text from the given URL, extracts the path value from it
 * and, if one is found, stores it as the static path prefix that getPathPrefix returns. Until a
 * fetch succeeds, the default "/SecureBrowse/" is returned.
 */
package com.pelvaro.mvpn.mitm;

import android.content.Context;

import com.pelvaro.sdk.logging.api.Logger;

import java.util.concurrent.Callable;

public class PrefixFetchTask implements Callable<Boolean> {
    private Context context;
    private String host;
    private String url;
    private static String prefix;
    private static final Logger logger = Logger.getLogger("MVPN-MITM-SecureBrowse");
    private static String pathPrefix = "/SecureBrowse/";
    public PrefixFetchTask(String host, String secureBrowseUrl, Context context){
        this.context = context;
        this.host = host;
        this.url = secureBrowseUrl;
    }
    public static String getPathPrefix(){
        return pathPrefix;
    }

    @Override
    public Boolean call() throws Exception {
        boolean prefixFetched = false;
        String configStr = SecureBrowseHelper.fetchPrefix(url, host, context);
        // Both fields are static, so a success in any instance changes the prefix that all callers
        // see, and a null result keeps the previous prefix; for example, a value of "abc" becomes
        // "/abc/".
        if ((prefix = SecureBrowseHelper.parseSecureBrowsePrefix(configStr)) != null) {
            pathPrefix = "/" + prefix + "/";
            prefixFetched = true;
            logger.debug1("SecureBrowse prefix = " + prefix);
        }
        return prefixFetched;
    }
}
