package com.pelvaro.authmanagerlite.authtoken.contracts

import com.pelvaro.authmanagerlite.data.model.AuthType

//Client callback interface to be used to pass the token when it is available.

interface TokenCallback {

    /**
     * Callback to pass the token, auth type and the URL the token belongs to
     */
    fun onTokenReceived(tokenResponse: String, authType: AuthType, urlForToken: String)
}
