/*
 * Maps a store URL to an auth-type name through the workspace helper, either blocking or through a
 * callback, and checks names against CIPDSAUTH.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.workspace.helper.WHProviderService
import com.pelvaro.workspace.helper.model.CtxStoreAuthType
import com.pelvaro.workspace.helper.model.CtxStoreAuthTypeCallback

internal class StoreAuthTypeResolver : AMLKoinComponent {

    fun resolveAuthTypeName(url: String): String {
        val ctxResponse = WHProviderService.authenticationTypeForStoreSync(url)
        // Every other response collapses to UNDEFINED, including any other defined type: a
        // CIPDSAUTH response yields "CIPDSAUTH", and anything else yields "UNDEFINED".
        val ctxAuthType = if (ctxResponse.data == CtxStoreAuthType.CIPDSAUTH) {
            CtxStoreAuthType.CIPDSAUTH
        } else {
            CtxStoreAuthType.UNDEFINED
        }

        return ctxAuthType.name
    }

    fun fetchAuthTypeAsync(url: String, ctxStoreAuthTypeCallback: CtxStoreAuthTypeCallback) {
        WHProviderService.authenticationTypeForStoreAsync(url, ctxStoreAuthTypeCallback)
    }

    fun isCipdsAuth(type: String): Boolean {
        // Compares against the enum name, matching the strings resolveAuthTypeName returns.
        return type == CtxStoreAuthType.CIPDSAUTH.name
    }
}
