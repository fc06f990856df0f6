/*
 * Builds the values that send authentication back into the app: a redirect scheme made from the
 * app's package name, the OAuth redirect URI configured for a store, and web view URLs that carry
 * the scheme as a resume parameter.
 */
package com.pelvaro.authmanagerlite.customtab

import android.content.Context
import android.net.Uri
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.IAMLClientDependency
import org.koin.core.inject
import org.koin.core.qualifier.named

class AuthRedirectHelper: AMLKoinComponent {
    private val context by inject<Context>()
    private val amClientDependency: IAMLClientDependency by inject(qualifier = named("amlClientDependencyWrapper"))
    private val redirectSchemeTemplate  = "citrixauthwebviewdone://%s"
    private val resumeParamName = "_ri"
    /**
     * Computed once at construction, so every call to getRedirectScheme returns the same string.
     */
    private val redirectScheme = String.format(redirectSchemeTemplate, citrix.android.content.Context.getPackageName(context))

    fun getRedirectScheme() = redirectScheme

    fun getRedirectUriForStore(storeUrl: String): String {
        // The !! throws NullPointerException when no OIDC configuration exists for the store URL.
        return amClientDependency.getOIDCConfiguration(storeUrl)!!.oauthRedirectUri
    }

    // Adds the redirect scheme to the web view url as the resume query parameter
    fun appendSchemeParam(webViewUrl:String):String{
       return  Uri.parse(webViewUrl).buildUpon().appendQueryParameter(resumeParamName,getRedirectScheme()).toString()
    }


}
