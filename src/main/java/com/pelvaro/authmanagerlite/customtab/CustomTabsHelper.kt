/*
 * Picks the browser package used to open custom tabs, or returns null so the caller uses a WebView
 * instead. getCustomTabPackage first honours the client's WebView preference. It then asks the
 * package manager for the default handler of a plain http link and for every app that handles such
 * links. It keeps the apps that also expose a custom tabs connection service. It decides whether
 * the default handler should win, and passes everything to choosePackage for ordered tie-breaking.
 * The last choice is stored in selectedPackage.
 */
package com.pelvaro.authmanagerlite.customtab

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.text.TextUtils
import androidx.browser.customtabs.CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION
import citrix.android.content.Context as AndroidContext
import citrix.android.content.Intent as AndroidIntent
import citrix.android.content.pm.PackageManager as AndroidPackageManager
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.IAMLClientDependency
import com.pelvaro.authmanagerlite.common.contracts.Logger2
import org.koin.core.inject
import org.koin.core.qualifier.named
import java.util.ArrayList

/**
 * A helper class to check if any custom tabs provider is installed on device
 *
 */
class CustomTabsHelper : AMLKoinComponent {
    private val logger by inject<Logger2>()
    private val logTag = "CustomTabsHelper"
    private val chromePackage = "com.android.chrome"
    private val chromeBetaPackage = "com.chrome.beta"
    private val arcIntentHelperPackage = "org.chromium.arc.intent_helper"
    private var selectedPackage: String? = null
    private val clientDependency by inject<IAMLClientDependency>(qualifier = named("amlClientDependencyWrapper"))
    /*
     Returns the name of package which to be used to launch chrome custom tab
     */
    fun getCustomTabPackage(context: Context): String? {
        // The null result is the same signal as finding no usable browser.
        if (clientDependency.leverageWebViewForAuthLogin()) {
            return null
        }
        //Intent to get the browser which have highest preference for the web viewIntent
        val pm = AndroidContext.getPackageManager(context)
        // The URL serves only as a sample web link for resolving handlers.
        val activityIntent = AndroidIntent.createObject(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"))
        var defaultViewHandler: String? = null

        //Getting the the default preferred browser
        val resolveInfo = AndroidPackageManager.resolveActivity(pm, activityIntent, 0)
        if (resolveInfo != null) {
            defaultViewHandler = resolveInfo.activityInfo.packageName
        }
        val resolveList = AndroidPackageManager.queryIntentActivities(pm, activityIntent, 0)
        val packagesSupportingCustomTabs = ArrayList<String>()
        // A package qualifies only if a service intent with the custom tabs connection action,
        // aimed at that package, resolves.
        for (info in resolveList) {
            val serviceIntent = AndroidIntent.createObject()
            AndroidIntent.setAction(serviceIntent, ACTION_CUSTOM_TABS_CONNECTION)
            AndroidIntent.setPackage(serviceIntent, info.activityInfo.packageName)
            if (AndroidPackageManager.resolveService(pm, serviceIntent, 0) != null) {
                packagesSupportingCustomTabs.add(info.activityInfo.packageName)
            }
        }

        // Now packagesSupportingCustomTabs contains all apps that can handle both VIEW intents
        // and service calls.
        val preferDefaultViewHandler = !(TextUtils.isEmpty(defaultViewHandler)) && !hasSpecializedHandlers(context, activityIntent) && packagesSupportingCustomTabs.contains(defaultViewHandler)
        // The default wins ties only if it is non-empty, supports custom tabs and no app
        // registered for specific hosts and paths also matches the link.
        selectedPackage = choosePackage(packagesSupportingCustomTabs, defaultViewHandler, preferDefaultViewHandler)
        logger.logInfo(logTag, "!@ package no to be used for cc tab $selectedPackage")
        return selectedPackage
    }

    // Picks the only candidate, else the default handler if preferred, else Chrome, else Chrome Beta
    fun choosePackage(packages: ArrayList<String>, defaultViewHandler: String?, preferDefaultViewHandler: Boolean): String? {
        // The parameters are copied into vars so the arcIntentHelperPackage check below can clear
        // them; packageToUse stays null and stands for "no package".
        var defaultViewHandler = defaultViewHandler
        var preferDefaultViewHandler = preferDefaultViewHandler
        val packageToUse: String? = null

        if (defaultViewHandler != null) {
            // arcIntentHelperPackage is never chosen: as default it is cleared together with the
            // preference flag.
            if (defaultViewHandler == arcIntentHelperPackage) {
                logger.logInfo(logTag, "!@ removing $arcIntentHelperPackage from defaultViewHandler")//remove the arcIntentHelperPackage from defaultViewHandler
                defaultViewHandler = null
                preferDefaultViewHandler = false
            }
        }

        //remove the arcIntentHelperPackage from custom tab supporting package list
        if (packages.contains(arcIntentHelperPackage)) {
            logger.logInfo(logTag, "!@ removing $arcIntentHelperPackage from custom tab supporting packages")
            // This removes the entry from the caller's list in place.
            packages.remove(arcIntentHelperPackage)
        }

        if (packages.isEmpty()) {
            return packageToUse
        }

        // A single remaining candidate wins even when it is not the default; for example,
        // [arcIntentHelperPackage, chromePackage] with arcIntentHelperPackage as default becomes
        // [chromePackage] and returns it.
        if (packages.size == 1) {
            return packages[0]
        }

        if (preferDefaultViewHandler) {
            return defaultViewHandler
        }

        // For example, [A, chromePackage, B] with no preference returns chromePackage, while [A,
        // B] with no preference falls through and returns null.
        if (packages.contains(chromePackage)) {
            return chromePackage
        }

        if (packages.contains(chromeBetaPackage)) {
            return chromeBetaPackage
        }

        return packageToUse
    }

    /**
     * Returns true when some matching activity's resolved filter declares both data authorities
     * and data paths, meaning it claims specific sites rather than any web link.
     */
    fun hasSpecializedHandlers(context: Context, intent: Intent): Boolean {
        try {
            val pm = AndroidContext.getPackageManager(context)
            val handlers = AndroidPackageManager.queryIntentActivities(
                pm,
                intent,
                PackageManager.GET_RESOLVED_FILTER
            )
            if (handlers == null || handlers.size == 0) {
                return false
            }
            for (resolveInfo in handlers) {
                val filter = resolveInfo.filter
                if (filter != null) {
                    if (filter.countDataAuthorities() == 0 || filter.countDataPaths() == 0) continue
                    if (resolveInfo.activityInfo != null) return true
                }
            }
        } catch (e: RuntimeException) {
            // The exception is only logged, and the method then reports no specialized handlers.
            logger.logWarning(logTag, "Runtime exception while getting specialized handlers")
        }

        return false
    }
}
