package com.pelvaro.authmanagerlite.data.model

import okhttp3.RequestBody
import java.net.URL

/**
 * A request a token is wanted for: its URL and store, the user, whether a login may be shown, and
 * the challenge header the caller already has (or the request to send to get one).
 */
data class TokenRequestParams @JvmOverloads constructor(
    val url: URL,
    val storeUrl: String,
    val userId: String = "",
    val showAuthPrompt: Boolean = true,
    val useLikelyToken: Boolean = false,
    val authChallengeHeaderString: String? = null,
    val requestType: RequestType = RequestType.GET,
    val headersMap: Map<String, String>? = null,
    val requestBody: RequestBody? = null
)
