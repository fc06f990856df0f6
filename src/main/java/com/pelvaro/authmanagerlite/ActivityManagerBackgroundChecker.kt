/*
 * Reports whether the process is backgrounded by reading its own memory-state importance.
 */
package com.pelvaro.authmanagerlite

import android.app.ActivityManager

internal class ActivityManagerBackgroundChecker : AMLKoinComponent, IAppStateHelper {

    override fun isAppInBackground(): Boolean {
        val appProcessInfo = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(appProcessInfo)
        // Any importance besides foreground, even visible, counts as background.
        return appProcessInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }
}
