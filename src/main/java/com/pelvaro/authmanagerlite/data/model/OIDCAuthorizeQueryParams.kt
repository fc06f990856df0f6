/*
 * Holds the query parameters of an OIDC authorize redirect and checks the returned state, logging
 * the outcome through a Koin-injected logger.
 */
package com.pelvaro.authmanagerlite.data.model

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import org.koin.core.inject

data class OIDCAuthorizeQueryParams(
    val code: String?,
    val state: String?,
    val scope: String?,
    val error: String?) : AMLKoinComponent {

    private val logTag = "OIDCAuthorizeQueryParams"
    private val logger : ILogger by inject()

    fun isStateValid(serverState: String): Boolean {
        // Valid only with no error, a present code and a state equal to the server's; for example,
        // state "abc" against "abd" fails.
        val isValid = error == null && code != null && state != null && serverState == state
        logger.logInfo(logTag,"!@ code null? ${code == null} , error ${error}, state ? ${serverState == state} ")
        return isValid
    }
}
