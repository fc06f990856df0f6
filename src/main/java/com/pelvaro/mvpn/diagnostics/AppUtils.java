/*
 * Small context helpers that return an empty string instead of null when the information is
 * unavailable. The current process name is found by matching this process's pid against the
 * running-process list.
 */
package com.pelvaro.mvpn.diagnostics;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class AppUtils {
    public static String getCurrentProcessName(Context context) {
        int myPid = android.os.Process.myPid();
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = ((ActivityManager) citrix.android.content.Context.getSystemService(context,
                "activity")).getRunningAppProcesses();
        // A null process list gives "".
        if (runningAppProcesses == null) {
            return "";
        }
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcesses) {
            if (runningAppProcessInfo.pid == myPid) {
                return runningAppProcessInfo.processName;
            }
        }
        // No entry with this pid also gives "".
        return "";
    }

    public static String getResourceString(Context context, int resId) {
        // A null context or null resources gives ""; resources are fetched twice, once for the
        // check and once for the lookup.
        return (context == null || citrix.android.content.Context.getResources(context) == null)
                ? "" : citrix.android.content.Context.getResources(context).getString(resId);
    }
}
