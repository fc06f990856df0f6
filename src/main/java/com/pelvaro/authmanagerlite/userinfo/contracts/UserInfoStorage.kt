package com.pelvaro.authmanagerlite.userinfo.contracts

import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse

import java.util.ArrayList

/**
 * provides info about user
 */
interface UserInfoStorage {

    /**
     * Get the current user on display name
     * @return current display name of the user
     */
    val currentUser: String

    /**
     * Get the refresh token
     * @param displayName - display name of the user
     * @return  refresh token
     */
    fun getRefreshToken(displayName: String): String

    /**
     * Stores the refresh token and its expiry under the display name and returns an Int status.
     */
    fun saveAccount(displayName: String, refreshToken: String, tokenExpiry: String): Int
    fun setCurrentUser(displayName: String)

    val accountCount: Int

    fun getLoginAttempts(displayName: String): Int

    fun createAuthToken(displayName: String, refreshToken: String, tokenExpire: String): String


    fun getTokenVersion(displayName: String): Int

    /**
     * The field argument selects which account attribute is listed.
     */
    fun listAccountNames(field: String): ArrayList<String>

    /**
     * Returns null when the property has no value.
     */
    fun getUserProperty(field: String): String?

    fun requestToken(refreshToken: String): RequestTokenResponse

}
