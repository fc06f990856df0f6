package com.pelvaro.authmanagerlite.userinfo.contracts

/**
 * Receives the active store URL, or an empty string when there is none.
 */
fun interface ActiveStoreCallback {
    fun onStoreUrlFetchResponse(url: String)
}
