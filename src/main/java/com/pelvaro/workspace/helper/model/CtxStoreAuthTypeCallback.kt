/*
 * A single-method callback that receives the auth type wrapped in a Result.
 */
package com.pelvaro.workspace.helper.model

interface CtxStoreAuthTypeCallback {
    fun onAuthTypeFetched(result: Result<CtxStoreAuthType>)
}
