/*
 * Asks the enrolment agent, through SecureHubBridge.getAppInfo, for this package's state and turns
 * the answer into one Management.DASError code, checked in a fixed order. getDeviceCheckAsyncTask
 * runs that check in the background. Management.CheckTask then clears every DASError code and
 * posts the result to the host's handler. checkForWipe reads the same app info and empties the
 * app's files and cache directories when its Wipe flag is set.
 */
package com.pelvaro.mdx.plugins;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.pelvaro.sdk.appcore.securehub.SecureHubBridge;

import java.io.File;

/**
 * The device and app state check against the enrolment agent, and the wipe it may order.
 */
public class ManagementHelper {

    /** The app's state at the agent as a DASError code, 0 when it may run. */
    static int checkDeviceAndAppState(Context context) {
        Bundle appInfo = SecureHubBridge.getAppInfo(context, true, context.getPackageName());
        // No answer from the agent counts as an invalid app, not as success.
        if (appInfo == null) {
            return Management.DASError.AppInvalid.getCode();
        }
        if (appInfo.getBoolean("DeviceLocked")) {
            return Management.DASError.DeviceLocked.getCode();
        }
        // String.valueOf turns a missing AppState into "null". That value matches none of the
        // states below, so the check moves on to the subscription.
        String appState = String.valueOf(appInfo.get("AppState"));
        if ("Disabled".equals(appState)) {
            return Management.DASError.AppDisabled.getCode();
        }
        if ("ServicesDisabled".equals(appState)) {
            return Management.DASError.AppSvcsDisabled.getCode();
        }
        if ("NotFound".equals(appState)) {
            return Management.DASError.AppInvalid.getCode();
        }
        // A missing SubscriptionState passes. Any value other than AVAILABLE or SUBSCRIBED blocks
        // the app.
        Object subscription = appInfo.get("SubscriptionState");
        if (subscription != null && !"AVAILABLE".equals(subscription.toString()) && !"SUBSCRIBED".equals(subscription.toString())) {
            return Management.DASError.AppNotSubscribed.getCode();
        }
        return 0;
    }

    public static AsyncTask<Void, Void, Integer> getDeviceCheckAsyncTask(final Context context, Handler handler) {
        return new Management.CheckTask(handler, Management.DASError.class) {
            @Override
            protected Integer doInBackground(Void... voids) {
                return checkDeviceAndAppState(context);
            }
        };
    }

    /** When the agent orders a wipe of the app's data (Wipe), deletes the app's files. */
    public static void checkForWipe(Context context) {
        Bundle appInfo = SecureHubBridge.getAppInfo(context, false, context.getPackageName());
        if (appInfo != null && appInfo.getBoolean("Wipe")) {
            delete(context.getFilesDir());
            delete(context.getCacheDir());
        }
    }

    /**
     * Only the directory's contents are removed; the top directory itself stays. Failed deletes
     * are ignored.
     */
    private static void delete(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Subdirectories are emptied first, because File.delete fails on a directory that
                // still has entries.
                if (file.isDirectory()) {
                    delete(file);
                }
                file.delete();
            }
        }
    }
}
