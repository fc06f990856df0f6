package com.pelvaro.authmanagerlite.authtoken.contracts

import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse

/**
 * Receives the outcome of an asynchronous token request.
 */
fun interface TokenResponseCallback {
    fun onTokenFetchResponse(response: Result<RequestTokenResponse>?)
}
