/*
 * Reads and writes single sign-on data held in other apps' content providers. Each call builds a
 * content URI, acquires a ContentProviderClient, runs one query, insert, update or delete, and
 * releases the client in a finally block. Most authorities are the target package name plus
 * ".tokenprovider". The token push and the active store lookup use one fixed authority and are
 * gated by trustedAppsProvider. Token reads take two steps: queryTokenId first turns the store,
 * user and auth domain into a row id, then getToken or getOidcToken filter the token table by that
 * id. A RemoteException from the provider is logged and turned into null, -1, 0 or an empty list
 * rather than thrown.
 */
package com.pelvaro.authmanagerlite.sso

import android.content.ContentProviderClient
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.RemoteException
import citrix.android.content.Context
import citrix.android.util.Log
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.BuildUtils
import com.pelvaro.authmanagerlite.common.TokenContentUtils
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.OAuthToken
import com.pelvaro.authmanagerlite.data.model.OIDCRequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.StoreInfo
import com.google.gson.Gson
import org.koin.core.inject

/**
 * Holds no mutable state of its own. Every public method opens and releases its own provider
 * client, and nothing is cached between calls.
 */
internal class SsoTokenClient : AMLKoinComponent {

    private val logTag = "SSOUtils"
    /**
     * A String.format pattern; buildUri fills the %s with the target package name.
     */
    private val authorityFormat = "%s.tokenprovider"
    /**
     * Koin resolves each dependency only when the matching delegate below is first read, not when
     * the client is constructed.
     */
    private val contextLazy: Lazy<android.content.Context> = inject()
    private val loggerLazy: Lazy<ILogger> = inject()
    private val buildUtilsLazy: Lazy<BuildUtils> = inject()
    private val trustedAppsProviderLazy: Lazy<TrustedAppsProvider> = inject()
    private val tokenContentUtilsLazy: Lazy<TokenContentUtils> = inject()
    private val gsonLazy: Lazy<Gson> = inject()

    private val context by contextLazy
    private val logger by loggerLazy
    private val buildUtils by buildUtilsLazy
    private val trustedAppsProvider by trustedAppsProviderLazy
    private val tokenContentUtils by tokenContentUtilsLazy
    private val gson by gsonLazy

    /**
     * Returns the id of the matching row in the user auth-domain table, or -1 when nothing usable
     * is found. getToken and getOidcToken treat -1 as "no stored user" and stop there.
     */
    private fun queryTokenId(
        packageName: String,
        storeUrl: String,
        userId: String?,
        authDomain: String,
    ): Int {
        // These three are assigned exactly once in each branch, so the compiler checks that both
        // branches set all of them.
        val whereClause: String
        val selectionArgs: Array<String>
        val uriPath: String
        // With no user id, matching falls back to the ids of the store's active users. For
        // example, ids [3, 7] give one placeholder per id from buildPlaceholders and the selection
        // args [authDomain, "3", "7"]. The path also changes to the nouserinfo variant.
        if (userId.isNullOrBlank()) {
            // This opens and releases its own client before this method acquires the one below, so
            // the two clients never overlap.
            val authIdsList = queryUserAuthIds(storeUrl, true, packageName)
            whereClause =
                "authDomain =? AND _id IN (${tokenContentUtils.buildPlaceholders(authIdsList.size)})"
            // authDomain must come first because it binds to the first ? in the clause, ahead of
            // the id list.
            selectionArgs = arrayOf(authDomain) + authIdsList
            uriPath = "v1/userauthdomain/nouserinfo"
        } else {
            // The order matches the clause: userId, then authDomain.
            selectionArgs = arrayOf(userId, authDomain)
            whereClause = "userId=? AND authDomain =?"
            uriPath = "v1/userauthdomain"
        }

        val uri = buildUri(packageName, uriPath, authorityFormat)
        var cursor: Cursor? = null
        var contentProviderClient: ContentProviderClient? = null
        return try {
            contentProviderClient = Context.getContentResolver(context).acquireContentProviderClient(uri)
            if (!(isClientAcquired(contentProviderClient))) return -1
            logger.logDebug(logTag, "!@ domain ..." + authDomain)
            cursor = contentProviderClient?.query(
                uri,
                null,
                whereClause,
                selectionArgs,
                null,
            )
            // Only the first row's first column is read. A stored value of -1 is logged as expired
            // but returns the same -1 as a missing row, so callers cannot tell the two apart.
            val tokenId = cursor.let {
                if (it != null && it.moveToFirst()) {
                    val id = it.getInt(0)
                    if (id != -1) {
                        logger.logInfo(logTag, "!@ Found valid data in db ...")
                        id
                    } else {
                        logger.logInfo(logTag, "!@ db data expired for authDomain $authDomain ")
                        -1
                    }
                } else {
                    logger.logInfo(logTag, "!@ No data in db...")
                    -1
                }
            }
            tokenId
        } catch (e: RemoteException) {
            logger.logWarning(logTag, "!@ query failed for uri for $packageName $e")
            -1
        } finally {
            // The finally block runs on every path, including the early return when no client is
            // acquired; in that case the cursor is still null and only the release matters.
            cursor?.close()
            releaseClient(contentProviderClient)
        }
    }

    /**
     * Returns the "column1" value of the first row at the URI. It gives null on an empty cursor, a
     * missing client or any exception, because both RemoteException and the general Exception are
     * caught. Logging here goes through Log, not the injected logger.
     */
    private fun queryColumnValue(uri: Uri): String? {
        var contentProviderClient: ContentProviderClient? = null
        var returnedValue: String? = null

        try {
            contentProviderClient = Context.getContentResolver(context).acquireContentProviderClient(uri)
            contentProviderClient?.let {
                val cursor = it.query(uri, null, null, null, null)
                // use closes the cursor whether or not reading succeeds; a null cursor takes the
                // empty branch.
                cursor.use {
                    val value = if (cursor != null && cursor.moveToFirst()) {
                        cursor.getString(cursor.getColumnIndex("column1"))
                    } else {
                        Log.w(logTag, "Got empty cursor for $uri")
                        null
                    }
                    returnedValue = value
                }
            } ?: Log.w(logTag, "Failed to get ContentProviderClient for $uri")
        } catch (e: RemoteException) {
            Log.e(logTag, "Received RemoteException while fetching uri: $uri", e)
        } catch (e: Exception) {
            Log.e(logTag, "Received Exception while fetching uri: $uri", e)
        } finally {
            releaseClient(contentProviderClient)
        }

        return returnedValue
    }

    /**
     * Collects userAuthId values, as strings, for users of storeUrl whose active flag matches
     * isActive. It returns an empty list when no client is acquired or the query throws a
     * RemoteException, so callers just see no ids.
     */
    private fun queryUserAuthIds(
        storeUrl: String,
        isActive: Boolean,
        packageName: String
    ): ArrayList<String> {
        val uri = buildUri(packageName, "v1/userdetail", authorityFormat)
        var contentProviderClient: ContentProviderClient? = null
        val userIds: ArrayList<String> = ArrayList()
        return try {
            contentProviderClient = Context.getContentResolver(context).acquireContentProviderClient(uri)
            if (!(isClientAcquired(contentProviderClient))) return userIds
            var id = -1
            // Flags are matched as the strings "1" and "0". The store itself must always be active
            // ("1"), whatever isActive says.
            val isActiveStr = if (isActive) "1" else "0"
            val cursor = contentProviderClient?.query(
                uri,
                arrayOf("userAuthId"),
                "storeUrl=? AND isActiveUser=? AND isActiveStore=?",
                arrayOf(storeUrl, isActiveStr, "1"),
                null
            )
            cursor.use {
                // moveToNext starts before the first row, so every row is visited in turn. A null
                // cursor ends the loop at once and leaves the list empty.
                while (cursor?.moveToNext() == true) {
                    id = it?.getInt(0) ?: -1
                    userIds.add(id.toString())
                }
            }

            userIds
        } catch (e: RemoteException) {
            logger.logWarning(logTag, "!@ query failed for uri for $packageName $e")
            userIds
        } finally {
            releaseClient(contentProviderClient)
        }
    }

    /**
     * Returns whether the client is non-null. The outcome is logged at warning level in both
     * cases.
     */
    private fun isClientAcquired(contentProviderClient: ContentProviderClient?): Boolean {
        val isAcquired = contentProviderClient != null
        logger.logWarning(logTag, "!@ ContentProviderClient acquired ? $isAcquired")
        return isAcquired
    }

    // close() where the platform supports it, release() otherwise
    private fun releaseClient(contentProviderClient: ContentProviderClient?) {
        // Both branches are null-safe, so finally blocks can call this even when acquisition
        // returned null.
        if (buildUtils.canCloseClient()) contentProviderClient?.close()
        else contentProviderClient?.release()
    }

    private fun buildUri(packageName: String, path: String, format: String): Uri {
        val authorityStr = String.format(format, packageName)
        return buildContentUri(authorityStr, path)
    }

    /**
     * Looks up the auth domain for the first active user id of the store. The loop overwrites
     * authDomain on each row, so if several rows match, the last one wins. It returns null when
     * the store has no active users or the query throws a RemoteException.
     */
    private fun queryAuthDomain(storeUrl: String, packageName: String): String? {
        val userIds = queryUserAuthIds(storeUrl, true, packageName)
        if (userIds.size > 0) {
            val selectionArg = arrayOf(userIds[0])
            val uri = buildUri(packageName, "v1/userauthdomain", authorityFormat)
            var contentProviderClient: ContentProviderClient? = null
            var authDomain: String? = null
            try {
                contentProviderClient = Context.getContentResolver(context).acquireContentProviderClient(uri)
                val cursor = contentProviderClient!!.query(
                    uri,
                    null,
                    "_id =? ",
                    selectionArg,
                    null
                )
                cursor.use {
                    while (cursor?.moveToNext() == true) {
                        authDomain = it?.getString(it.getColumnIndex("authDomain"))
                    }
                }
            } catch (e: RemoteException) {
                logger.logWarning(logTag, "!@ query failed for uri for $packageName $e")
            } finally {
                releaseClient(contentProviderClient)
            }
            return authDomain
        }
        return null
    }

    private fun buildContentUri(authorityStr: String, path: String): Uri {
        val builder = Uri.Builder().scheme("content").authority(authorityStr)
        builder.path(path)
        return builder.build()
    }

    fun deleteToken(packageName: String, path: String, storeUrl: String? = null): Int {
        // Delegates to deleteRows with the same arguments and result.
        return deleteRows(packageName, path, storeUrl)
    }

    /**
     * Pushes a token response to a fixed provider authority rather than a package-derived one. The
     * response is serialized to JSON with Gson and stored with the challenge's auth domain and
     * service URL and the store URL. It returns the provider's result URI, or null when the
     * provider is untrusted, no client is acquired or the insert throws a RemoteException.
     */
    fun insertToken(
        requestParamInternal: RequestParamInternal,
        amlToken: RequestTokenResponse,
    ): Uri? {
        val authorityStr = "com.pelvaro.client.Receiver.workspaceSSO.SSOLibDataProvider"
        val uri = buildContentUri(authorityStr, "setSSOTokenFromAML")
        // The trust check comes before any values are built or any client is acquired, so an
        // untrusted provider receives nothing.
        val isTrusted = trustedAppsProvider.isProviderTrusted(context, uri)
        var contentProviderClient: ContentProviderClient? = null
        if (isTrusted) {
            val values = ContentValues()
            with(requestParamInternal) {
                values.put("authDomain", authChallenge.authDomain)
                values.put("amlToken", gson.toJson(amlToken))
                values.put("serviceUrl", authChallenge.serviceUrl)
                values.put("storeUrl", storeUrl)
            }
            return try {
                contentProviderClient = Context.getContentResolver(context).acquireContentProviderClient(uri)
                if (!isClientAcquired(contentProviderClient)) return null
                contentProviderClient?.insert(uri, values)
            } catch (e: RemoteException) {
                logger.logWarning(
                    logTag,
                    "!@ insertion failed $e",
                )
                null
            } finally {
                releaseClient(contentProviderClient)
            }
        } else {
            logger.logInfo(logTag, "!@ provider not trusted...")
        }
        return null

    }

    /**
     * Works in two lookups. queryTokenId maps store, user and auth domain to a row id, then the
     * token table at path is filtered by realm, service URL and that id. Only a first row whose
     * JSON parses to a response passing isTokenValid becomes Result.Success. Expired, missing or
     * failed lookups all return null, never a failure Result.
     */
    fun getToken(
        requestParamInternal: RequestParamInternal,
        packageName: String,
        path: String
    ): Result<RequestTokenResponse>? {
        val uri = buildUri(packageName, path, authorityFormat)
        var cursor: Cursor? = null
        // This runs and releases its own clients before the token client below is acquired.
        val userAuthId = queryTokenId(
            packageName,
            requestParamInternal.storeUrl,
            requestParamInternal.userInfo,
            requestParamInternal.authChallenge.authDomain
        )

        if (userAuthId == -1) {
            logger.logInfo(logTag, "!@ No user data in db...")
            return null
        }

        var contentProviderClient: ContentProviderClient? = null
        return try {
            contentProviderClient = Context.getContentResolver(context).acquireContentProviderClient(uri)
            if (!(isClientAcquired(contentProviderClient))) {
                logger.logInfo(logTag, "!@ Not able to acquire client...")
                return null
            }
            // The order must match the placeholders in the selection: realm, service, userAuthId.
            val selectionArg = arrayOf(
                requestParamInternal.authChallenge.realm,
                requestParamInternal.authChallenge.serviceUrl,
                userAuthId.toString()
            )
            logger.logDebug(logTag, "!@ realm ..." + requestParamInternal.authChallenge.realm)
            cursor = contentProviderClient?.query(
                uri,
                null,
                "realm=? AND service=? AND userAuthId=?",
                selectionArg,
                null
            )
            val result = cursor.let {
                var statusInfo: Result<RequestTokenResponse>? = null
                if (it != null && it.moveToFirst()) {
                    // The token JSON is expected in the first column of the first row; any further
                    // rows are ignored.
                    val status = it.getString(0)
                    val result = gson.fromJson(status, RequestTokenResponse::class.java)
                    if (result.isTokenValid()) {
                        logger.logInfo(logTag, "!@ Found valid data in db ...")
                        statusInfo = Result.Success(result)
                    } else {
                        logger.logInfo(
                            logTag,
                            "!@ db data expired for realm ${requestParamInternal.authChallenge.realm} "
                        )
                    }
                } else {
                    logger.logInfo(logTag, "!@ No data in db...")
                }
                statusInfo
            }
            result
        } catch (e: RemoteException) {
            logger.logWarning(logTag, "!@ query failed for uri for $packageName $e")
            null
        } finally {
            cursor?.close()
            releaseClient(contentProviderClient)
        }
    }

    /**
     * Follows the same two-step lookup as getToken, but the token table is filtered by scope,
     * client id and user auth id. No validity check happens here: any parsed first row is returned
     * as an OAuthToken, and every other outcome gives null.
     */
    fun getOidcToken(
        oidcRequestParamInternal: OIDCRequestParamInternal,
        packageName: String,
        path: String
    ): OAuthToken? {
        val uri = buildUri(packageName, path, authorityFormat)
        var cursor: Cursor? = null
        // Unlike getToken, the auth domain comes straight from the request rather than from an
        // auth challenge.
        val userAuthId = queryTokenId(
            packageName,
            oidcRequestParamInternal.storeUrl,
            oidcRequestParamInternal.userInfo,
            oidcRequestParamInternal.authDomain
        )

        if (userAuthId == -1) {
            logger.logInfo(logTag, "!@ No user data in db...")
            return null
        }

        var contentProviderClient: ContentProviderClient? = null
        return try {
            contentProviderClient = Context.getContentResolver(context).acquireContentProviderClient(uri)
            if (!(isClientAcquired(contentProviderClient))) {
                logger.logInfo(logTag, "!@ Not able to acquire client...")
                return null
            }
            val selectionArg = arrayOf(
                oidcRequestParamInternal.scope,
                oidcRequestParamInternal.clientId,
                userAuthId.toString()
            )
            logger.logDebug(logTag, "!@ authDomain ..." + oidcRequestParamInternal.authDomain)

            cursor = contentProviderClient?.query(
                uri,
                null,
                "scope=? AND clientId=? AND userAuthId=?",
                selectionArg,
                null
            )
            val result: OAuthToken? = cursor.let {
                var token: OAuthToken? = null
                if (it != null && it.moveToFirst()) {
                    val status = it.getString(0)
                    token = gson.fromJson(status, OAuthToken::class.java)
                    logger.logInfo(logTag, "!@ Found valid data in db ...")
                } else {
                    logger.logInfo(logTag, "!@ No data in db...")
                }
                token
            }
            result
        } catch (e: RemoteException) {
            logger.logWarning(logTag, "!@ query failed for uri for $packageName $e")
            null
        } finally {
            cursor?.close()
            releaseClient(contentProviderClient)
        }
    }

    /***** Utility *****/

    fun getActiveStoreUrl(packageName: String, path: String): String? {
        // Reads the first column of the first row whose isActiveStore is "1". An empty string is
        // turned into null, so callers only need a null check.
        val uri = buildUri(packageName, path, authorityFormat)
        var cursor: Cursor? = null
        var contentProviderClient: ContentProviderClient? = null
        return try {
            contentProviderClient = Context.getContentResolver(context).acquireContentProviderClient(uri)
            if (!(isClientAcquired(contentProviderClient))) {
                logger.logInfo(logTag, "!@ Not able to acquire client...")
                return null
            }
            cursor = contentProviderClient?.query(
                uri,
                null,
                "isActiveStore=?",
                arrayOf("1"),
                null
            )
            val result = cursor.let {
                var status: String? = null
                if (it != null && it.moveToFirst()) {
                    status = it.getString(0)
                    if (!status.isNullOrEmpty()) {
                        logger.logInfo(logTag, "!@ Found valid store url in db ...")
                    } else {
                        status = null
                        logger.logInfo(logTag, "!@ Invalid store url found in db ... ")
                    }
                } else {
                    logger.logInfo(logTag, "!@ No data in db...")
                }
                status
            }
            result
        } catch (e: RemoteException) {
            logger.logWarning(logTag, "!@ query failed for uri for $packageName $e")
            null
        } finally {
            cursor?.close()
            releaseClient(contentProviderClient)
        }
    }

    /**
     * Reads the active store address, then the auth domain, from two paths of the fixed provider,
     * each through queryColumnValue. The auth domain is fetched only when the address is
     * non-empty, and the returned StoreInfo may still carry a null auth domain.
     */
    fun getActiveStoreInfo(): StoreInfo? {
        var storeInfo: StoreInfo? = null
        val uri: Uri =
            buildContentUri("com.pelvaro.client.Receiver.workspaceSSO.SSOLibDataProvider", "getActiveWorkspaceStoreAddress")
        // Trust is checked once on the first URI; the second URI shares the same authority.
        if (!trustedAppsProvider.isProviderTrusted(context, uri)) {
            logger.logInfo(logTag, "!@ provider not trusted...")
            return null
        }
        val activeStoreUrl: String? = queryColumnValue(uri)
        if (!activeStoreUrl.isNullOrEmpty()) {
            // This local shadows the outer uri; only the path differs.
            val uri: Uri =
                buildContentUri("com.pelvaro.client.Receiver.workspaceSSO.SSOLibDataProvider", "getAthenaAuthDomain")
            val authdomain: String? = queryColumnValue(uri)
            storeInfo =
                StoreInfo(activeStoreUrl, authdomain)
        }
        return storeInfo
    }

    /**
     * Unlike getActiveStoreInfo, this reads the package's own token provider. It requires both a
     * non-empty store URL and a non-empty auth domain from queryAuthDomain before returning a
     * StoreInfo; otherwise it returns null.
     */
    fun getActiveStoreUrlInfo(packageName: String, path: String): StoreInfo? {
        val storeUrl = getActiveStoreUrl(packageName, path)
        var storeUrlInfo: StoreInfo? = null
        if (!storeUrl.isNullOrEmpty()) {
            logger.logInfo(logTag, "!@ fetchActiveStoreInfoFromApp found valid store url in db ...")
            val authDomain: String? = queryAuthDomain(storeUrl, packageName)
            if (!authDomain.isNullOrEmpty())
                storeUrlInfo = StoreInfo(storeUrl, authDomain)
        }
        return storeUrlInfo
    }

    /**
     * The inserted row's URI is discarded, and a missing client or RemoteException is only logged,
     * so callers get no signal of success.
     */
    fun insertValues(packageName: String, path: String, contentValues: ContentValues) {
        val uri = buildUri(packageName, path, authorityFormat)
        var contentProviderClient: ContentProviderClient? = null
        try {
            contentProviderClient = Context.getContentResolver(context).acquireContentProviderClient(uri)
            if (!(isClientAcquired(contentProviderClient))) return
            contentProviderClient?.insert(uri, contentValues)
        } catch (e: RemoteException) {
            logger.logWarning(logTag, "!@ insertion failed for uri for $packageName $e")
        } finally {
            releaseClient(contentProviderClient)
        }
    }

    /**
     * where and whereArgs are passed through unchanged. The updated row count is discarded, and a
     * missing client or RemoteException leaves the call silently without effect.
     */
    fun updateValues(
        packageName: String,
        path: String,
        contentValues: ContentValues,
        where: String,
        whereArgs: Array<String>?
    ) {
        val uri = buildUri(packageName, path, authorityFormat)
        var contentProviderClient: ContentProviderClient? = null
        try {
            contentProviderClient = Context.getContentResolver(context).acquireContentProviderClient(uri)
            if (!(isClientAcquired(contentProviderClient))) return
            contentProviderClient?.update(uri, contentValues, where, whereArgs)
        } catch (e: RemoteException) {
            logger.logWarning(logTag, "!@ insertion failed for uri for $packageName $e")
        } finally {
            releaseClient(contentProviderClient)
        }
    }

    /**
     * Returns the row count the provider reports as deleted, or 0 when no client is acquired or a
     * RemoteException occurs.
     */
    fun deleteRows(
        packageName: String,
        path: String,
        storeUrl: String? = null
    ): Int {
        val uri = buildUri(packageName, path, authorityFormat)
        var contentProviderClient: ContentProviderClient? = null
        return try {
            contentProviderClient = Context.getContentResolver(context).acquireContentProviderClient(uri)
            if (!(isClientAcquired(contentProviderClient))) return 0
            // A given storeUrl is passed as the only selection argument with a null selection, so
            // how it is matched is left to the provider.
            if (storeUrl != null) contentProviderClient!!.delete(uri, null, arrayOf(storeUrl))
            else contentProviderClient!!.delete(uri, null, null)
        } catch (e: RemoteException) {
            logger.logWarning(logTag, "!@ deletion failed for uri for $packageName $e")
            0
        } finally {
            releaseClient(contentProviderClient)
        }
    }
}
