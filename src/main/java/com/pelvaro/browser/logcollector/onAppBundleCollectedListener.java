package com.pelvaro.browser.logcollector;

import java.io.File;

/**
 * Told when the zip of the app's logs for an issue report is ready.
 */
public interface onAppBundleCollectedListener {
    void onAppBundleGenerated(File zippedLogFile);
}
