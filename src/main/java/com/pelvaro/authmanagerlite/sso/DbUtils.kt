package com.pelvaro.authmanagerlite.sso

import android.content.Context

class DbUtils {

    /**
     * resolve the currently running package name
     * @param context
     */
    fun resolvePackageName(context: Context?): String? {
        // Null when context is null; the name comes from the application context.
        return ((context)?.applicationContext)?.packageName
    }

    /**
     * returns the original input database name
     *
     * @param databaseName
     * @return the same input database name
     */
    fun normalizeDatabaseName(databaseName: String): String {
        return databaseName
    }
}
