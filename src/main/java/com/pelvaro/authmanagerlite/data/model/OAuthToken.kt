/*
 * Gson-mapped OAuth token whose validity needs a non-empty access token and a tokenExpiryMillis
 * still in the future.
 */
package com.pelvaro.authmanagerlite.data.model

import com.google.gson.annotations.SerializedName

data class OAuthToken
    (@SerializedName("access_token") var accessToken: String = "",
     @SerializedName("expires_in") var expiresIn: Long = 0L,
     @SerializedName("token_type") var tokenType: String? = null,
     @SerializedName("refresh_token") var refreshToken: String? = null,
     var tokenExpiryMillis : Long = 0L)
{

    private fun isExpired() : Boolean {
        val currentTime = System.currentTimeMillis()
        // Compares against wall-clock time; with the default of 0 a new token counts as expired
        // until tokenExpiryMillis is set.
        val tempExp = tokenExpiryMillis < currentTime
        return tempExp
    }

    fun isValid(): Boolean {
        return accessToken.isNotEmpty() && !isExpired()
    }
}
