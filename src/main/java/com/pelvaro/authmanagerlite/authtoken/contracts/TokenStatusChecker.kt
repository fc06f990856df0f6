package com.pelvaro.authmanagerlite.authtoken.contracts

import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import java.io.IOException

//Interface to check token status and token age
interface TokenStatusChecker {

    /***
     * API to get the status of current token provided based on age of the token.
     *
     * @return Status of the token.
     */
    @Throws(IOException::class)
    fun checkTokenStatus(response: RequestTokenResponse): Int

    /***
     * API to check request status of a URL. This is used alongside checking token status.
     *
     * @return Request status for retrieved URL
     */
    @Throws(IOException::class)
    fun checkRequestStatus(url: String, oidcState: String): Int
}
