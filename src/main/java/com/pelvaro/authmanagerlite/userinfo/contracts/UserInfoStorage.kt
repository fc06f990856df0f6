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
    fun getCurrentUser(): String?

    /**
     * Get the refresh token
     * @param displayName - display name of the user
     * @return  refresh token
     */
    fun getRefreshToken(storeUrl: String): String?

    /**
     * Stores the refresh token and its expiry under the display name and returns an Int status.
     */
    fun saveAccount(userId: String?, authDomain: String, storeUrl: String): Int
    fun setCurrentUser(storeUrl: String)

    fun getAccountCount(): Int

    fun getLoginAttempts(storeUrl: String): Int

    fun createAuthToken(storeUrl: String, authenticationProfileId: String, scopes: String): String?


    fun getTokenVersion(authDomain: String): Int

    /**
     * The userAuthId values of the store's active-user rows.
     */
    fun listActiveUserAuthIds(storeUrl: String): ArrayList<String>

    /**
     * Returns null when the property has no value.
     */
    fun getUserProperty(storeUrl: String): String?

    fun requestToken(storeUrl: String): RequestTokenResponse?

}
