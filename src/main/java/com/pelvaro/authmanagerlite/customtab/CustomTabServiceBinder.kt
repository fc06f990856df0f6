/*
 * Binds to a Custom Tabs service when one is available. bindCustomTabService asks CustomTabsHelper
 * for a package that can serve custom tabs. Only when that name is non-null and non-empty does it
 * log the name and ask CustomTabActivityHelper to bind with the injected context; otherwise it
 * does nothing.
 */
package com.pelvaro.authmanagerlite.customtab

import android.content.Context
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import org.koin.core.inject

object CustomTabServiceBinder: AMLKoinComponent {
    private var TAG = "BindCustomTabService"
    private val context by inject<Context>()
    private val customTabActivityHelper by inject<CustomTabActivityHelper>()
    private val customTabsHelper by inject<CustomTabsHelper>()
    private val logger by inject<ILogger>()

    fun bindCustomTabService() {
        val packageName = customTabsHelper.getCustomTabPackage(context)
        if (!packageName.isNullOrEmpty()) {
            logger.logInfo(TAG,"!@  packageName  " + packageName)
            customTabActivityHelper.bindService(packageName, context)
        }
    }
}
