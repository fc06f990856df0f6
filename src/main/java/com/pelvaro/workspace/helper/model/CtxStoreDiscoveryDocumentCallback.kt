/*
 * A single-method callback that receives the fetched discovery document inside a Result.
 */
package com.pelvaro.workspace.helper.model

interface CtxStoreDiscoveryDocumentCallback {
    fun onDiscoveryDocumentFetched(result: Result<CtxStoreDiscoveryDocument>)
}
