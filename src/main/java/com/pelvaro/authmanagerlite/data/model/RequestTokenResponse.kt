/*
 * Carries a token issued for a service with its dates, lifetime and expiry in UTC milliseconds,
 * plus optional logoff and hint URLs. validate throws on blank required fields, while isTokenValid
 * checks for a non-empty token that has not passed its expiry.
 */
package com.pelvaro.authmanagerlite.data.model

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import com.pelvaro.authmanagerlite.common.exceptions.RequestTokenResponseException
import org.koin.core.inject

data class RequestTokenResponse(
    val tokenForService: String,
    val tokenIssuedDate: String,
    val tokenExpiryDate: String,
    val tokenLifeTime: String,
    val token: String,
    val tokenExpiryUTCMillis: Long,
    val webLogoffUrl : String ?= null,
    val serviceHintUrl : String ?= null
) : AMLKoinComponent{

    @Transient
    private val TAG = "RequestTokenResponse"

    @delegate:Transient
    private val logger by inject<ILogger>()

    /**
     * All strings are empty and the expiry is 0, so isTokenValid returns false and validate
     * throws.
     */
    constructor()
            :this("", "", "",
        "", "", 0, null, null)


    private fun isTokenExpired(): Boolean {
        val currentTime = System.currentTimeMillis()
        // Strictly less than, so a token whose expiry equals the current millisecond still counts
        // as unexpired.
        val isExpired = tokenExpiryUTCMillis < currentTime
        logger.logInfo(TAG, "!@ is token expired ? $isExpired  ")
        return isExpired
    }

    fun isTokenValid() = (token.isNotEmpty() && !isTokenExpired())

    /**
     * Copies every field from it except serviceHintUrl, which is replaced.
     */
    constructor(it : RequestTokenResponse, serviceHintUrl :String)
            : this(it.tokenForService, it.tokenIssuedDate, it.tokenExpiryDate,
        it.tokenLifeTime, it.token, it.tokenExpiryUTCMillis, it.webLogoffUrl, serviceHintUrl)

    internal fun validate() {
        // Checks run in order, so only the first blank field is reported; tokenExpiryUTCMillis and
        // both URLs are never checked.
        val message = when {
            tokenForService.isBlank() -> "For service url empty"
            tokenIssuedDate.isBlank() -> "Token issued date empty"
            tokenExpiryDate.isBlank() -> "Token expiry empty"
            tokenLifeTime.isBlank() -> "Token lifetime empty"
            token.isBlank() -> "Empty Token received"
            else -> ""
        }
        if(message.isNotEmpty()){
            throw RequestTokenResponseException(message)
        }
    }
}
