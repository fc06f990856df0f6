/*
 * Opens a logout URL in a custom tab logout activity when the device has a package that supports
 * custom tabs; otherwise the logout is skipped.
 */
package com.pelvaro.authmanagerlite.authtoken.datasource

import android.content.Context
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenErrorHandler
import com.pelvaro.authmanagerlite.common.contracts.Logger2
import com.pelvaro.authmanagerlite.customtab.CCTabDSAuthLogoutActivity
import com.pelvaro.authmanagerlite.customtab.CustomTabsHelper
import org.koin.core.inject

internal class WebLogout : AMLKoinComponent, TokenErrorHandler {
    private val logTag = "WebLogoutImpl"

    private val applicationContext: Context by inject()
    private val customTabsHelper: CustomTabsHelper by inject()
    private val logger : Logger2 by inject()



    override fun handleErrorMessage(logoutUrl: String) {
        val packageName = customTabsHelper.getCustomTabPackage(applicationContext)
        logger.logInfo(logTag, "!@ package name for cc tabs $packageName")
        // A null or empty package name means no custom tab provider, and no fallback is tried.
        if ( !packageName.isNullOrEmpty()) {
            // The activity is launched from the application context through a static startActivity
            // helper.
            citrix.android.content.Context.startActivity(applicationContext, CCTabDSAuthLogoutActivity.createIntent(applicationContext, logoutUrl))
        }

    }
}
