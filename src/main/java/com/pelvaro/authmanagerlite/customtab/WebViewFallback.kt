/*
 * Contract for opening an authentication URI in a WebView instead of a custom tab.
 */
package com.pelvaro.authmanagerlite.customtab

import android.content.Context
import android.net.Uri
import com.pelvaro.authmanagerlite.data.model.AuthType

interface WebViewFallback {
    fun openInWebView(context:Context, uri: Uri, authType: AuthType,storeUrl: String)
}
