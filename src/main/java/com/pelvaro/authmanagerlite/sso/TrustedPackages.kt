/*
 * Keeps a fixed set of exact package names treated as trusted, and hands each caller its own copy
 * of that set.
 */
package com.pelvaro.authmanagerlite.sso

import java.util.HashSet

internal class TrustedPackages {
    /**
     * Entries match exactly and case-sensitively, so com.pelvaro.Receiver differs from
     * com.pelvaro.receiver.
     */
    private val packageNames: HashSet<String> = hashSetOf(
            "com.pelvaro.authmanlitetestapp2",
            "com.pelvaro.mail.droid",
            "com.pelvaro.Receiver",
            "com.pelvaro.Receiver.chrome.beta",
            "com.pelvaro.intelligent_workspace",
            "com.pelvaro.authmanlitetestapp",
            "com.pelvaro.CitrixVPN",
            "com.pelvaro.sharefile",
            "com.pelvaro.sharefile.stetho",
            "com.sharefile.xenmobile",
            "com.pelvaro.worxedit.xenmobile",
            "com.pelvaro.sharefile.cigna")


    /**
     * Returns a new HashSet on every call, so callers can modify the result without changing the
     * stored list.
     */
    fun getPackageNames(): HashSet<String> = packageNames.toHashSet()

}
