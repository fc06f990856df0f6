package com.pelvaro.authmanagerlite.customtab

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.pelvaro.authmanagerlite.data.model.AuthType

/**
 * [WebViewFallback] that opens a [WebViewActivity].
 */
internal class WebViewActivityLauncher: WebViewFallback {
    /**
     * Open uri in a [WebViewActivity].
     *
     * @param context The Context that wants to open the Uri.
     * @param uri The Uri to be opened.
     * @param authType The authentication type passed to the activity.
     * @param storeUrl The store URL passed to the activity.
     */
    override fun openInWebView(context: Context, uri: Uri, authType: AuthType, storeUrl: String) {
        val intent = citrix.android.content.Intent.createObject(context, WebViewActivity::class.java)
        // NEW_TASK lets startActivity work when the context is not an Activity.
        citrix.android.content.Intent.setFlags(intent, Intent.FLAG_ACTIVITY_NEW_TASK)
        // These extra keys are the contract with the receiving activity. Renaming one here alone
        // breaks it.
        citrix.android.content.Intent.putExtra(intent, "web_view_url", uri.toString())
        citrix.android.content.Intent.putExtra(intent, "auth_type", authType)
        citrix.android.content.Intent.putExtra(intent, "extra_store_url", storeUrl)
        citrix.android.content.Context.startActivity(context, intent)
    }
}
