/*
 * Keeps auth tokens and saved auth challenges in a content provider and reads them back for the
 * token flow. Token rows are keyed by the account row id from the user-info store, plus the
 * challenge's service url and realm. saveToken, requestToken and clearToken all get that id
 * through saveAccount, so a change to one key must match the others. reportError writes challenges
 * under URL_CHALLENGE_URI, and loadTokenRecord reads them by exact url, with requestTokenRecord
 * falling back to a prefix LIKE match. Lookups run inside Observable.create, so they run again for
 * each subscriber, and every miss ends with NoDataError.
 */
package com.pelvaro.authmanagerlite.authtoken.datasource

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import citrix.android.content.ContentResolver
import citrix.java.net.URL
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.IAMLClientDependency
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenManager
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenStatusChecker
import com.pelvaro.authmanagerlite.common.Placeholders
import com.pelvaro.authmanagerlite.common.contracts.Logger2
import com.pelvaro.authmanagerlite.common.exceptions.AuthChallengeException
import com.pelvaro.authmanagerlite.common.exceptions.NoDataError
import com.pelvaro.authmanagerlite.data.EventConstant
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.AuthChallenge
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.TokenRequestParams
import com.pelvaro.authmanagerlite.data.model.TokenType
import com.pelvaro.authmanagerlite.data.model.UrlChallengeParamInternal
import com.pelvaro.authmanagerlite.data.xml.AuthChallengeJsonParser
import com.pelvaro.authmanagerlite.sso.TokenContentProvider
import com.pelvaro.authmanagerlite.userinfo.contracts.UserInfoStorage
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function
import org.koin.core.inject
import org.koin.core.qualifier.named
import java.net.MalformedURLException

/**
 * Open, with open notify methods, so a subclass can change how token events reach the client.
 */
open class AuthTokenDbDataSource : AMLKoinComponent, TokenManager {
    private val tag = "DSAuthDBDataSource"
    /**
     * Koin resolves these lazily on first access, so a missing definition fails at first use
     * rather than at construction.
     */
    private val context: Context by inject()
    private val gson: Gson by inject()
    private val logger: Logger2 by inject()
    private val destroyTokensUtils: TokenStatusChecker by inject()
    /**
     * The named qualifier picks the UserInfoStorage binding whose saveAccount supplies the
     * userAuthId that every token row is keyed by.
     */
    private val userInfoDbOperationHelperImpl: UserInfoStorage by inject(named("userInfoDBHelperName"))
    private val tokenContentUtils: Placeholders by inject()
    /**
     * Receives the secondary-token events; protected so subclasses overriding the notify methods
     * can reach it.
     */
    protected val amlClientDependecy: IAMLClientDependency by inject(named("amlClientDependencyWrapper"))


    /** Loads the auth challenge saved for the request url, falling back to a loosely matching url when allowed.
     * @return returns observable with authChallenge
     */
    override fun requestTokenRecord(tokenRequest: TokenRequestParams): Observable<AuthChallenge> {
        val url = URL.toString(tokenRequest.url)
        // Only a NoDataError with useLikelyToken set switches to the loose lookup; any other
        // error, or the flag being off, passes through unchanged. loadTokenRecord also turns
        // unreadable or invalid stored challenges into NoDataError, so those cases fall back too.
        // The explicit Function type selects that overload of onErrorResumeNext.
        return loadTokenRecord(url).onErrorResumeNext(Function<Throwable, ObservableSource<out AuthChallenge>> { error ->
            if (error is NoDataError && tokenRequest.useLikelyToken) {
                resolveLikelyAuthChallenge(url)
            } else {
                Observable.error(error)
            }
        })
    }

    override fun requestToken(requestParamsInternal: RequestParamInternal): Observable<Result<RequestTokenResponse>> {
        return Observable.create<Result<RequestTokenResponse>> { emitter ->
            val authChallenge = requestParamsInternal.authChallenge
            // Reads also go through saveAccount, so the id matches the one saveToken wrote under;
            // -1 means no account row, and nothing is queried.
            val accRow = userInfoDbOperationHelperImpl.saveAccount(
                requestParamsInternal.userInfo,
                authChallenge.authDomain,
                requestParamsInternal.storeUrl
            )
            if (accRow != -1) {
                val selectionArgs =
                    arrayOf(accRow.toString(), authChallenge.serviceUrl, authChallenge.realm)
                // The projection order fixes the indices read below: 0 is tokenType and 1 is the
                // token JSON.
                val cursor = ContentResolver.query(
                    citrix.android.content.Context.getContentResolver(context),
                    TokenContentProvider.TOKENS_URI,
                    arrayOf("tokenType", "data"),
                    "userAuthId=? AND service=? AND realm=?",
                    selectionArgs,
                    null
                )
                // finally closes the cursor on every branch, including when gson or the validity
                // check throws.
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        val tokenType = cursor.getString(0)
                        val tokenResponse =
                            gson.fromJson(cursor.getString(1), RequestTokenResponse::class.java)
                        //!@Check if token is valid and return if it is.
                        if (tokenResponse.isTokenValid()) {
                            logger.logInfo(tag, "!@ Found valid token in db ...")
                            // The obtained event fires after onNext and before onComplete, so the
                            // token is already delivered when the event goes out.
                            emitter.onNext(Result.Success(tokenResponse))
                            notifySecondaryTokenObtained()
                            emitter.onComplete()
                        } else {
                            logger.logInfo(
                                tag,
                                "!@ db token expired, invalidating cache for key ${authChallenge.realm}."
                            )
                            // Only primary tokens go through checkTokenStatus before removal;
                            // other token types are just deleted.
                            if (tokenType == TokenType.PRIMARY.value) {
                                destroyTokensUtils.checkTokenStatus(tokenResponse)
                            }
                            // clearToken looks the account up again and deletes the rows for this
                            // same user, service and realm, so the stale token is not returned on
                            // the next call.
                            clearToken(requestParamsInternal)
                            notifySecondaryTokenNotObtained()
                            // tryOnError, unlike onError, does nothing when the subscriber has
                            // already disposed, so a late miss is not raised as an undeliverable
                            // error.
                            emitter.tryOnError(NoDataError())
                        }
                    } else {
                        logger.logInfo(tag, "!@ No token in db...")
                        notifySecondaryTokenNotObtained()
                        emitter.tryOnError(NoDataError())
                    }
                } finally {
                    cursor?.close()
                }
            } else {
                // With no account row the not-obtained event still fires before the error.
                logger.logInfo(tag, "!@ No user associated in db...")
                notifySecondaryTokenNotObtained()
                emitter.tryOnError(NoDataError())
            }
        }
    }

    override fun saveToken(
        requestParamsInternal: RequestParamInternal,
        requestTokenResponse: RequestTokenResponse
    ) {
        val values = ContentValues()
        val encTokens = gson.toJson(requestTokenResponse)
        val authChallenge = requestParamsInternal.authChallenge
        // The challenge is stored as JSON beside the token, so each token row also carries the
        // challenge it was obtained for.
        val chall = gson.toJson(authChallenge)
        // The token goes to the account row that requestToken reads for this user (for no user name, the
        // store's active user in the domain); only without one does the provider find or make the row.
        val accRow = userInfoDbOperationHelperImpl.saveAccount(
            requestParamsInternal.userInfo,
            authChallenge.authDomain,
            requestParamsInternal.storeUrl
        )
        if (accRow != -1) {
            values.put("userAuthId", accRow)
        } else {
            values.put("userId", requestParamsInternal.userInfo)
            values.put("authDomain", authChallenge.authDomain)
            // oldAuthDomain is null when there is no old challenge, and ContentValues then holds a
            // null for that column.
            values.put("oldAuthDomain", requestParamsInternal.oldAuthChallenge?.authDomain)
        }
        values.put("storeUrl", requestParamsInternal.storeUrl)
        values.put("isActiveUser", "1")
        values.put("isActiveStore", "1")
        values.put("service", authChallenge.serviceUrl)
        // This is the value requestToken later compares against TokenType.PRIMARY.value to decide
        // whether checkTokenStatus runs.
        values.put("tokenType", requestParamsInternal.tokenType.value)
        values.put("realm", authChallenge.realm)
        values.put("challenge", chall)
        values.put("data", encTokens)
        val uri: Uri = ContentResolver.insert(
            citrix.android.content.Context.getContentResolver(this.context),
            TokenContentProvider.TOKENS_URI,
            values
        )
        // The last path segment of the returned uri is only logged; nothing else in this method
        // uses it.
        val pathSegment = uri.lastPathSegment
        logger.logInfo(
            tag,
            "!@ saved token for ${authChallenge.realm} path $pathSegment "
        )
    }

    /**
     * Saves a challenge under its service url in URL_CHALLENGE_URI, the table that loadTokenRecord
     * and resolveLikelyAuthChallenge read back.
     */
    override fun reportError(urlChallengeParamInternal: UrlChallengeParamInternal) {
        val values = ContentValues()
        values.put("serviceUrl", urlChallengeParamInternal.serviceUrl)
        values.put("challenge", gson.toJson(urlChallengeParamInternal.authChallenge))
        val contentResolver = citrix.android.content.Context.getContentResolver(this.context)
        // When no resolver is returned the insert is skipped, and the log shows a null path.
        val insert =
            contentResolver?.let {
                ContentResolver.insert(
                    it,
                    TokenContentProvider.URL_CHALLENGE_URI,
                    values
                )
            }
        logger.logInfo(tag, "!@ saved authChallenge, path ${insert?.lastPathSegment} ")
    }

    /**
     * Removes the tokens of each user auth id the store lists, whatever their service or realm.
     */
    override fun clearTokenFor(storeUrl: String) {
        val table = TokenContentProvider.TOKENS_URI
        val userIds = userInfoDbOperationHelperImpl.listActiveUserAuthIds(storeUrl)
        // There is one placeholder per user auth id, so the count of "?" always equals the size of
        // selectionArgs. For example, 3 ids give 3 placeholders and 3 args.
        val placeholder = "userAuthId IN (${tokenContentUtils.buildPlaceholders(userIds.size)})"
        // Copies the ids into the Array<String> form that delete takes for its selection
        // arguments.
        val selectionArgs = emptyArray<String>().plus(userIds)
        // With no ids the delete is skipped and the logged count stays 0.
        val count = if (userIds.size > 0) {
            ContentResolver.delete(
                citrix.android.content.Context.getContentResolver(this.context),
                table,
                placeholder,
                selectionArgs
            )
        } else {
            0
        }
        if (userIds.size > 0)
            logger.logInfo(tag, "!@ discarded tokens for $storeUrl deleted rows $count ")
        else
            logger.logInfo(tag, "!@ no valid entry found for  $storeUrl")
    }

    /**
     * Deletes by the same userAuthId, service and realm triple that requestToken queries with;
     * count stays 0 when there is no account row.
     */
    override fun clearToken(requestParamsInternal: RequestParamInternal) {
        var count = 0
        val authChallenge = requestParamsInternal.authChallenge
        val accRow = userInfoDbOperationHelperImpl.saveAccount(
            requestParamsInternal.userInfo,
            authChallenge.authDomain,
            requestParamsInternal.storeUrl
        )
        if (accRow != -1) {
            val selectionArgs =
                arrayOf(accRow.toString(), authChallenge.serviceUrl, authChallenge.realm)
            count = ContentResolver.delete(
                citrix.android.content.Context.getContentResolver(this.context),
                TokenContentProvider.TOKENS_URI,
                "userAuthId=? AND service=? AND realm=?",
                selectionArgs
            )
        }
        logger.logInfo(
            tag,
            "!@ discarded token for ${authChallenge.realm} deleted rows $count "
        )

    }

    /**
     * Exact-match lookup: column 0 of the first row is parsed and checked by parseValidated. Bad
     * JSON and a challenge that fails validation both become NoDataError, the case
     * requestTokenRecord can fall back on.
     */
    override fun loadTokenRecord(serviceUrl: String): Observable<AuthChallenge> {
        return Observable.create<AuthChallenge> { emitter ->
            val authChallenge: AuthChallenge?
            val cursor = ContentResolver.query(
                citrix.android.content.Context.getContentResolver(this.context),
                TokenContentProvider.URL_CHALLENGE_URI,
                null,
                "serviceUrl = ? ",
                arrayOf(serviceUrl),
                null
            )
            // finally closes the cursor whether parsing succeeds, fails with a caught exception or
            // throws something else.
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    try {
                        val jsonString = cursor.getString(0)
                        authChallenge = AuthChallengeJsonParser(jsonString).parseValidated()
                        logger.logInfo(tag, "!@ Auth Challenge found in db")
                        emitter.onNext(authChallenge)
                        emitter.onComplete()
                    } catch (e: JsonSyntaxException) {
                        logger.logWarning(tag, "!@ Parsing authchallenge from db failed")
                        emitter.tryOnError(NoDataError())
                    } catch (e: AuthChallengeException) {
                        logger.logWarning(tag, "!@ Auth challenge not valid")
                        emitter.tryOnError(NoDataError())
                    }
                } else {
                    logger.logInfo(tag, "!@ Auth Challenge not found in db")
                    emitter.tryOnError(NoDataError())
                }
            } finally {
                cursor?.close()
            }

        }
    }

    private fun resolveLikelyAuthChallenge(url: String): Observable<AuthChallenge> {
        logger.logDebug(tag, "Inside resolveAuthChallengeForUrlUsingLikelyApproach, Url : $url")
        return Observable.create<AuthChallenge> { emitter ->

            var protocol: String
            var host: String
            var path: String?
            try {
                // URL requires valid url
                val parsedUrl = URL.createObject(url)
                val qs = URL.getQuery(parsedUrl)
                // Urls without a query string are not looked up loosely.
                if (qs == null) {
                    logger.logDebug(
                        tag,
                        "!@Returning NoDataError() from resolveAuthChallenge with likely approach as query NULL for  Url : $url"
                    )
                    emitter.tryOnError(NoDataError())
                    // return@create leaves the lambda, so no query runs after the error has been
                    // emitted.
                    return@create
                }

                // The url is split into protocol, host and path, and the saved challenge is
                // looked up with: serviceUrl LIKE <protocol>://<host>{<path>?}%
                protocol = URL.getProtocol(parsedUrl)
                host = URL.getAuthority(parsedUrl)
                path = URL.getPath(parsedUrl)
            } catch (ex: MalformedURLException) {
                logger.logInfo(tag, "!@ Got MalformedURLException while making URL")
                emitter.tryOnError(NoDataError())
                // A malformed url ends the same way as a missing query: NoDataError and no
                // database access.
                return@create
            }

            var authChallenge: AuthChallenge?
            // A wildcard character % is used to get the earlier saved auth challenge with same host and any query string.
            val likeUrl = if (path != null)
                "$protocol://$host$path%"
            else
                "$protocol://$host%"

            // _id DESC puts the row with the highest _id first, and only that first row is read.
            val cursor = ContentResolver.query(
                citrix.android.content.Context.getContentResolver(this.context),
                TokenContentProvider.URL_CHALLENGE_URI, null,
                "serviceUrl LIKE ? ",
                arrayOf(likeUrl), "_id DESC"
            )
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    // Parse failures are handled exactly as in loadTokenRecord, so both lookups
                    // fail the same way for the caller.
                    try {
                        val jsonString = cursor.getString(0)
                        authChallenge = AuthChallengeJsonParser(jsonString).parseValidated()
                        logger.logInfo(tag, "!@Auth Challenge found in db using likely approach")
                        emitter.onNext(authChallenge)
                        emitter.onComplete()
                    } catch (e: JsonSyntaxException) {
                        logger.logWarning(
                            tag,
                            "!@ Parsing authchallenge from db failed using likely approach"
                        )
                        emitter.tryOnError(NoDataError())
                    } catch (e: AuthChallengeException) {
                        logger.logWarning(tag, "!@ Auth challenge not valid using likely approach")
                        emitter.tryOnError(NoDataError())
                    }
                } else {
                    logger.logInfo(tag, "!@ Auth Challenge not found in db using likely approach")
                    emitter.tryOnError(NoDataError())
                }
            } finally {
                cursor?.close()
            }
        }
    }

    /**
     * Called whenever requestToken emits a token found in the database, whatever its token type.
     */
    open fun notifySecondaryTokenObtained() {
        amlClientDependecy.onEvent(EventConstant.SECONDARY_TOKEN_OBTAINED)
    }

    /**
     * Called on every requestToken miss: no account row, no token row or an invalid token.
     */
    open fun notifySecondaryTokenNotObtained() {
        amlClientDependecy.onEvent(EventConstant.SECONDARY_TOKEN_NOT_OBTAINED)
    }
}
