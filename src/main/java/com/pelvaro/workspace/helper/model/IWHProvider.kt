/*
 * Store lookups by URL: the auth type comes through a callback or is returned as Result.Success,
 * and discovery comes through a callback.
 */
package com.pelvaro.workspace.helper.model

interface IWHProvider {
    fun authenticationTypeForStoreAsync(url: String, ctxStoreAuthTypeCallback: CtxStoreAuthTypeCallback)

    fun authenticationTypeForStoreSync(url: String): Result.Success<CtxStoreAuthType>

    fun doStoreDiscoveryForStoreURL(url: String, ctxStoreDiscoveryCallback: CtxStoreDiscoveryDocumentCallback)
}
