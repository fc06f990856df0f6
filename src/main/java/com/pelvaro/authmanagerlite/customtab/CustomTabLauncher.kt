/*
 * Turns a token callback into an activity launch. onTokenReceived builds an intent for
 * CustomChromeTabLauncherActivity with the parsed auth URI, the auth type and the store URL, then
 * starts it from the injected application context.
 */
package com.pelvaro.authmanagerlite.customtab

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenCallback
import com.pelvaro.authmanagerlite.data.model.AuthType
import org.koin.core.inject

class CustomTabLauncher : AMLKoinComponent, TokenCallback {

    private val applicationContext by inject<Context>()
      override fun onTokenReceived(authUrl: String, authType: AuthType, storeUrl: String) {
          val customTabLauncherActivityIntent = Intent(applicationContext, CustomChromeTabLauncherActivity::class.java)
          // The activity is started from an application context rather than an activity, so
          // Android needs NEW_TASK here.
          customTabLauncherActivityIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
          customTabLauncherActivityIntent.putExtra("extra_auth_uri", Uri.parse(authUrl))
          customTabLauncherActivityIntent.putExtra("extra_auth_type",authType)
          customTabLauncherActivityIntent.putExtra("extra_store_url", storeUrl)

          applicationContext.startActivity(customTabLauncherActivityIntent)
      }
}
