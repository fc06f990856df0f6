/*
 * Stores and reads OAuth tokens as Gson JSON rows behind TokenContentProvider.OIDC_URI. Rows are
 * keyed by an account row id from UserInfoStorage, plus scope and client id. saveToken inserts a
 * row, and queryToken emits the first matching row or fails with NoDataError. deleteTokens and
 * hasTokens turn a store URL into its active user auth ids and match rows against that list. All
 * dependencies are injected lazily by Koin, so the graph must provide them before the first call.
 */
package com.pelvaro.authmanagerlite.oauth.refresh

import android.content.ContentValues
import android.content.Context
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.authcode.OidcDbDataParams
import com.pelvaro.authmanagerlite.authcode.TokenEndpointRefreshQueryParams
import com.pelvaro.authmanagerlite.token.source.TokenDataSource
import com.pelvaro.authmanagerlite.common.Placeholders
import com.pelvaro.authmanagerlite.common.contracts.Logger2
import com.pelvaro.authmanagerlite.common.exceptions.NoDataError
import com.pelvaro.authmanagerlite.data.model.OAuthToken
import com.pelvaro.authmanagerlite.sso.TokenContentProvider
import com.pelvaro.authmanagerlite.userinfo.contracts.UserInfoStorage
import com.google.gson.Gson
import io.reactivex.Observable
import org.koin.core.inject
import org.koin.core.qualifier.named

class TokenDbDataSource : AMLKoinComponent, TokenDataSource {
  private val logTag = "AccessTokenDbDataSource"
  private val context by inject<Context>()
  private val gson by inject<Gson>()
  private val logger: Logger2 by inject()
  /**
   * Resolved under the qualifier "userInfoDBHelperName", so a binding with exactly that name must
   * exist.
   */
  private val userInfoDbOperationHelperImpl: UserInfoStorage by inject(named("userInfoDBHelperName"))
  private val tokenContentUtils: Placeholders by inject()

  private fun queryTokenFromDb(tokenEndpointRefreshQueryParams: TokenEndpointRefreshQueryParams): Observable<OAuthToken> {
    // The three selection arguments bind in placeholder order: the account row id from saveAccount
    // as a string, then scope, then client id.
    return Observable.create { emitter ->
      val selectionArgs = arrayOf(userInfoDbOperationHelperImpl.saveAccount(tokenEndpointRefreshQueryParams.userId,
        tokenEndpointRefreshQueryParams.ctxAuthDomain,
        tokenEndpointRefreshQueryParams.storeUrl).toString(), tokenEndpointRefreshQueryParams.oidcConfiguration.scope,
        tokenEndpointRefreshQueryParams.oidcConfiguration.athenaClientID)
      // the cursor is closed once the token has been emitted or the error signalled
      context.contentResolver.query(TokenContentProvider.OIDC_URI, null, "userAuthId=? AND scope=? AND clientId =?",
        selectionArgs, null).use { cursor ->
        if (cursor != null && cursor.moveToFirst()) {
          // Only the first column of the first row is parsed as the token JSON, and any further
          // matching rows are ignored.
          val oAuthToken = gson.fromJson(cursor.getString(0), OAuthToken::class.java)
          // Only token lengths are logged, never the token strings.
          logger.logInfo(logTag,"!@ Found data in db size: a: ${oAuthToken.accessToken.length}, r: ${oAuthToken.refreshToken?.length}")
          emitter.onNext(oAuthToken)
          emitter.onComplete()
        } else {
          logger.logInfo(logTag,"!@ No data in db...")
          // tryOnError drops the error quietly if the subscriber has already disposed, instead of
          // routing it to the global RxJava error handler.
          emitter.tryOnError(NoDataError())
        }
      }
    }
  }

  override fun queryToken(tokenEndpointRefreshQueryParams: TokenEndpointRefreshQueryParams): Observable<OAuthToken> {
    return queryTokenFromDb(tokenEndpointRefreshQueryParams)
  }

  override fun saveToken(oidcDbParam: OidcDbDataParams) {

    val oAuthTokenString = gson.toJson(oidcDbParam.oAuthToken)
    val values = ContentValues()
    // As in AuthTokenDbDataSource.saveToken: the account row queryTokenFromDb reads for this user, if there is one.
    val accRow = userInfoDbOperationHelperImpl.saveAccount(oidcDbParam.userId, oidcDbParam.authDomain, oidcDbParam.storeUrl)
    // When saveAccount returns -1, the row is keyed by the raw userId and authDomain columns
    // instead of userAuthId.
    if (accRow != -1) {
      values.put("userAuthId", accRow)
    } else {
      values.put("userId", oidcDbParam.userId)
      values.put("authDomain", oidcDbParam.authDomain)
    }
    // An empty storeUrl leaves the storeUrl column and both active flags unset.
    if(oidcDbParam.storeUrl.length>0){
      values.put("storeUrl", oidcDbParam.storeUrl)
      values.put("isActiveUser",1)
      values.put("isActiveStore",1)
    }
    values.put("data", oAuthTokenString)
    values.put("clientId", oidcDbParam.clientId)
    values.put("scope", oidcDbParam.scope)

    val newUri = context.contentResolver.insert(TokenContentProvider.OIDC_URI, values)


    // insert may return null, and the log then shows the path as null.
    val path = newUri?.lastPathSegment
    logger.logInfo(logTag, "!@ saved data for ${oidcDbParam.authDomain} path $path with size a: ${oidcDbParam.oAuthToken.accessToken.length}, r: ${oidcDbParam.oAuthToken.refreshToken?.length}")
  }

  override fun queryStoreUrl(tokenEndpointRefreshQueryParams: TokenEndpointRefreshQueryParams): Observable<String> {
    throw UnsupportedOperationException()
  }

  override fun deleteTokens(storeUrl: String) {
    val oidcUri = TokenContentProvider.OIDC_URI
    val accounts = userInfoDbOperationHelperImpl.listActiveUserAuthIds(storeUrl)
    // One placeholder per user auth id, bound to selectionArgs in the same order.
    val selectionClause = "userAuthId IN (" + tokenContentUtils.buildPlaceholders(accounts.size) + ")"
    // Appending the id list to an empty array gives the Array<String> the resolver needs. For
    // example, two ids give two placeholders bound to both ids.
    val selectionArgs = arrayOf<String>() + accounts
    // With no ids the clause would read "IN ()", so the provider call is skipped.
    if (accounts.size > 0) {
      val deleted = context.contentResolver.delete(oidcUri, selectionClause, selectionArgs)
      logger.logInfo(logTag, "!@ discarded tokens for $storeUrl deleted rows $deleted in oidc ")
    } else {
      logger.logInfo(logTag, "!@ no valid entry found for  $storeUrl in oidc")
    }
  }

  override fun hasTokens(storeUrl: String): Boolean {
    var has = false
    val oidcUri = TokenContentProvider.OIDC_URI
    val accounts = userInfoDbOperationHelperImpl.listActiveUserAuthIds(storeUrl)
    val selectionClause = "userAuthId IN (" + tokenContentUtils.buildPlaceholders(accounts.size) + ")"
    val selectionArgs = arrayOf<String>() + accounts
    if (accounts.size > 0) {
      // The cursor is closed by use. Any matching row sets the result to true.
      context.contentResolver.query(oidcUri, null, selectionClause, selectionArgs, null).use { c ->
        if (c != null && c.count > 0) {
          has = true
        }
      }
    } else {
      logger.logInfo(logTag, "!@ no valid entry found for  $storeUrl in oidc")
    }
    // Returns false when there are no active ids or no matching rows.
    return has
  }

}
