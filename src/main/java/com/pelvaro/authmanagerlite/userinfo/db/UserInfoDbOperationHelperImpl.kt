/*
 * Reads and writes user, token and store records through a content provider, addressing each table
 * by a TokenContentProvider URI and passing SQL-style selections with bound arguments. Most
 * lookups first call queryUserAuthIds to get the active user's ids for a store, then use the first
 * id to select OIDC tokens, primary tokens or the auth domain. Several overrides run provider
 * deletes on special URIs and return the provider's row count rather than reading data. Stored
 * JSON columns are parsed with the injected Gson, and setCurrentUser writes the active-store flag
 * before handing the store URL to the trusted-apps scheduler.
 */
package com.pelvaro.authmanagerlite.userinfo.db

import android.content.ContentValues
import android.net.Uri
import citrix.android.content.ContentResolver
import citrix.android.content.Context
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.Placeholders
import com.pelvaro.authmanagerlite.common.contracts.Logger2
import com.pelvaro.authmanagerlite.data.model.OAuthToken
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.SSOTokens
import com.pelvaro.authmanagerlite.data.model.TokenType
import com.pelvaro.authmanagerlite.sso.TokenContentProvider
import com.pelvaro.authmanagerlite.sso.TrustedAppsTokenScheduler
import com.pelvaro.authmanagerlite.userinfo.contracts.UserInfoStorage
import com.google.gson.Gson
import org.koin.core.inject

internal class UserInfoDbOperationHelperImpl : AMLKoinComponent, UserInfoStorage {
    private val tag = "UserInfoDbOperationHelperImpl"

    /**
     * The injected Android context is handed to the static Context.getContentResolver wrapper on
     * every provider call; no resolver is cached.
     */
    private val context by inject<android.content.Context>()
    private val logger by inject<Logger2>()
    private val gson by inject<Gson>()

    private val tokenContentUtils by inject<Placeholders>()
    private val saveTokenToTrustedAppsHelper by inject<TrustedAppsTokenScheduler>()
    /**
     * Returns the userAuthId values for the store whose active flag matches, read as ints and
     * turned into strings so they can be used directly as selection arguments; an empty list means
     * no match or a null cursor.
     */
    private fun queryUserAuthIds(storeUrl: String, isActiveUser: Boolean) = ArrayList<String>().apply {
        val selection = "storeUrl =? AND isActiveUser =?"
        // Booleans are stored as the strings "1" and "0", so true binds as "1".
        val queryParameter = arrayOf(storeUrl, if (isActiveUser) "1" else "0")
        // Return userAuthId field
        ContentResolver.query(Context.getContentResolver(context), TokenContentProvider.USER_INFO_URI, arrayOf("userAuthId"), selection, queryParameter, null).use { cursor ->
            while (cursor != null && cursor.moveToNext()) {
                this.add(cursor.getInt(0).toString())
            }
        }
    }

    /**
     * Sets isActiveStore on every row with this storeUrl; the provider decides what else the
     * dedicated URI changes.
     */
    private fun updateActiveStoreFlag(storeUrl: String, isActiveStore: Boolean) {
        val queryParameters = arrayOf(storeUrl)
        val values = ContentValues().apply {
            this.put("isActiveStore", if (isActiveStore) "1" else "0")
        }

        ContentResolver.update(Context.getContentResolver(context), TokenContentProvider.USER_INFO_UPDATE_ACTIVE_STORE_URI, values, "storeUrl =? ", queryParameters)
    }

    override fun saveAccount(
            userId: String?,
            authDomain: String,
            storeUrl: String
    ): Int {
        var uri: Uri
        val queryParameter: Array<String>
        var selection: String

        // if the user name is unknown, we should only match authDomain
        if (userId.isNullOrBlank()) {
            // Restrict the match to the active users of this store url
            val userAuthIds = queryUserAuthIds(storeUrl, true)
            // The placeholder string must have one bind slot per id, because queryParameter lists
            // the ids in the same order after authDomain, e.g. two ids give [authDomain, id1,
            // id2].
            selection = "authDomain =? AND _id IN (" + tokenContentUtils.buildPlaceholders(userAuthIds.size) + ")"
            queryParameter = arrayOf(authDomain) + userAuthIds
            uri = TokenContentProvider.USER_AUTH_DOMAIN_NO_USER_URI
        } else {
            queryParameter = arrayOf(userId, authDomain)
            uri = TokenContentProvider.USER_AUTH_DOMAIN_URI
            selection = "userId=? AND authDomain =?"
        }

        // query for the record
        ContentResolver.query(Context.getContentResolver(context), uri, null, selection, queryParameter, null).use { cursor ->
            if (cursor != null && cursor.moveToFirst()) {
                logger.logInfo(tag, "!@ Found valid user in db ...")
                return cursor.getInt(0)
            }

            logger.logInfo(tag, "!@ No user in db.")
            return -1
        }
    }

    /**
     * Every matching row is read in turn, so when several rows are flagged active for both user
     * and store, the last row's first column wins; null means none matched.
     */
    override fun getCurrentUser(): String? {
        var queryParameter = arrayOf("1", "1")
        val selection = "isActiveUser =? AND isActiveStore =?"
        var userName: String? = null
        // Query the entry that is both the active user and the active store
        ContentResolver.query(Context.getContentResolver(context), TokenContentProvider.USER_INFO_GET_ACTIVE_STORE_URI, null, selection, queryParameter, null).use { cursor ->
            while (cursor != null && cursor.moveToNext()) {
                userName = cursor.getString(0)
            }
        }
        return userName
    }

    override fun setCurrentUser(storeUrl: String) {
        // The local flag is written before scheduling, so the scheduled work starts after the
        // local row already shows the new active store.
        updateActiveStoreFlag(storeUrl, true)
        saveTokenToTrustedAppsHelper.scheduleUpdateActiveStore(storeUrl)
    }

    /**
     * Issues a delete with no selection against CLEAN_DATABASE_URI and returns the number of rows
     * the provider reports as removed.
     */
    override fun getAccountCount(): Int {
        val selectionArgs: Array<String>? = null
        val selection: String? = null
        return ContentResolver.delete(Context.getContentResolver(context), TokenContentProvider.CLEAN_DATABASE_URI, selection, selectionArgs)
    }

    override fun getLoginAttempts(storeUrl: String): Int {
        // An empty storeUrl returns 0 without calling the provider; otherwise storeUrl is the only
        // argument to a delete on LOGOUT_URI with no selection string.
        return if (storeUrl.length > 0) {
            ContentResolver.delete(Context.getContentResolver(context), TokenContentProvider.LOGOUT_URI, null, arrayOf(storeUrl))
        } else {
            return 0
        }
    }

    override fun createAuthToken(
            storeUrl: String,
            oidcClientId: String,
            oidcScope: String
    ): String? {
        // Only the first active id is used, so with several active users for a store the result
        // depends on the provider's row order.
        val userAuthIds = queryUserAuthIds(storeUrl, true)
        if (userAuthIds.size > 0) {
            val queryParameter = arrayOf(userAuthIds[0], oidcScope, oidcClientId)
            val selection = "userAuthId=? AND scope=? AND clientId =?"
            // Return the OIDC token data of the active user
            ContentResolver.query(Context.getContentResolver(context), TokenContentProvider.OIDC_URI, null, selection, queryParameter, null).use { cursor ->
                if (cursor != null && cursor.moveToFirst()) {
                    // Column 0 holds the token as JSON; only its refreshToken is returned, which
                    // may itself be null.
                    val token = gson.fromJson(cursor.getString(0), OAuthToken::class.java)
                    logger.logInfo(tag, "!@ Found valid refresh data in db ...")

                    return token.refreshToken
                } else {
                    logger.logInfo(tag, "!@ No data in db...")
                    return null
                }
            }
        }
        return null
    }

    /**
     * An empty oldAuthDomain returns 0 with no provider call; otherwise the result is the
     * provider's delete count.
     */
    override fun getTokenVersion(oldAuthDomain: String): Int {
        return if (oldAuthDomain.length > 0) {
            // The provider handles the auth domain change as a delete on this uri
            ContentResolver.delete(Context.getContentResolver(context), TokenContentProvider.AUTH_DOMAIN_CHANGED_URI, null, arrayOf(oldAuthDomain))
        } else {
            return 0
        }
    }

    override fun listActiveUserAuthIds(storeUrl: String): ArrayList<String> {
        val userAuthIds = queryUserAuthIds(storeUrl, true)
        return userAuthIds
    }

    /**
     * Looks up the authDomain column of the row whose _id equals the first active userAuthId; null
     * when the store has no active user or no such row exists.
     */
    override fun getUserProperty(storeUrl: String): String? {
        var authDomain: String? = null
        val userAuthIds = queryUserAuthIds(storeUrl, true)
        if (userAuthIds.size > 0) {
            val queryParameter = arrayOf(userAuthIds[0])
            val selection = "_id =? "
            // Return the auth domain of the active user
            ContentResolver.query(Context.getContentResolver(context), TokenContentProvider.USER_AUTH_DOMAIN_URI, null, selection, queryParameter, null).use { cursor ->
                while (cursor != null && cursor.moveToNext()) {
                    authDomain = cursor.getString(cursor.getColumnIndex("authDomain"))
                }
            }
        }
        return authDomain
    }

    override fun requestToken(storeUrl: String): RequestTokenResponse? {
        val userAuthIds = queryUserAuthIds(storeUrl, true)
        if (userAuthIds.size > 0) {
            // Selects the row of the first active user whose tokenType equals the PRIMARY value.
            val queryParameter = arrayOf(userAuthIds[0], TokenType.PRIMARY.value)
            val selection = "userAuthId =? AND tokenType=?"

            // Return data and service fields
            ContentResolver.query(Context.getContentResolver(context), TokenContentProvider.TOKENS_URI, arrayOf("data", "service"), selection, queryParameter, null).use { cursor ->
                if (cursor != null && cursor.moveToFirst()) {
                    val parsedObj = gson.fromJson(cursor.getString(0), RequestTokenResponse::class.java)
                    val remoteServiceUrl = cursor.getString(1)
                    logger.logInfo(
                            tag,
                            "!@ is parsedTokenResponse serviceUrl null ${parsedObj.serviceHintUrl == null}, serviceUrl from db null ? ${remoteServiceUrl == null}")
                    // When the stored JSON has no serviceHintUrl but the service column is
                    // non-empty, a new response is built from the parsed one plus that URL;
                    // otherwise the parsed object is used as is.
                    var parsedTokenResponse = if (parsedObj.serviceHintUrl == null && !remoteServiceUrl.isNullOrEmpty()) RequestTokenResponse(parsedObj, remoteServiceUrl) else parsedObj

                    // An invalid token yields null just like a missing row, so callers can't tell
                    // an expired token from an absent one.
                    if (parsedTokenResponse.isTokenValid()) {
                        logger.logInfo(tag, "!@ Found valid token in db ...")
                        return parsedTokenResponse
                    }
                    logger.logInfo(tag, "!@ db token expired, invalidating cache for key ")
                    return null
                } else {
                    logger.logInfo(tag, "!@ No token in db...")
                    return null
                }
            }
        } else {
            return null
        }
    }

    override fun getRefreshToken(storeUrl: String): String? {
        val selectionArgs = arrayOf(storeUrl)
        val selection = "storeUrl"
        // Return ssoTokens info
        ContentResolver.query(Context.getContentResolver(context), TokenContentProvider.SSO_TOKENS_URI, null, selection, selectionArgs, null).use { cursor ->
            if (cursor != null && cursor.columnCount == 11 && cursor.moveToFirst()) {
                // The result is the SSOTokens object serialized back to a JSON string, not the
                // object itself.
                val ssoTokens = gson.toJson(SSOTokens(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getString(9), cursor.getString(10)))
                logger.logInfo(tag, "!@ Got SSOTokens String from database")
                return ssoTokens
            } else {
                return null
            }
        }
    }

    companion object
}
