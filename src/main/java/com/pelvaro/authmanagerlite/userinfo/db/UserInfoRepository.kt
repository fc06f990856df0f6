/*
 * Combines a database source and an IPC source of store information, and imports SSO token bundles
 * into token storage. Store URL and store info reads try the database first and switch to IPC only
 * when the database stream errors. A failed IPC URL lookup is turned into a single empty emission
 * instead of an error. hasPreference parses a JSON SSOTokens bundle and saves its primary token.
 * Only after that succeeds does it save the optional OAuth token, and it returns whether the
 * primary save happened. setStoreUrl and getPreference go to the database source, while
 * getStoreInfo goes to the IPC source.
 */
package com.pelvaro.authmanagerlite.userinfo.db

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.authcode.OidcDbDataParams
import com.pelvaro.authmanagerlite.authtoken.contracts.OidcTokenFetcher
import com.pelvaro.authmanagerlite.common.contracts.Logger2
import com.pelvaro.authmanagerlite.data.model.AuthChallenge
import com.pelvaro.authmanagerlite.data.model.OAuthToken
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.SSOTokens
import com.pelvaro.authmanagerlite.data.model.StoreInfo
import com.pelvaro.authmanagerlite.data.model.TokenType
import com.pelvaro.authmanagerlite.oauth.refresh.RefreshTokenRepository
import com.pelvaro.authmanagerlite.userinfo.contracts.StoreInfoManager
import com.pelvaro.authmanagerlite.userinfo.contracts.StoreInfoProvider
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import io.reactivex.Observable
import io.reactivex.functions.Function
import java.net.MalformedURLException
import org.koin.core.qualifier.named

internal class UserInfoRepository : AMLKoinComponent, StoreInfoManager {
    private val tag = "UserInfoRepository"
    private val dbDataSource: StoreInfoProvider by lazy { getKoin().get(named("userInfoDbDataSourceName")) }
    private val ipcDataSource: StoreInfoProvider by lazy { getKoin().get(named("userInfoIpcDataSourceName")) }
    private val gson: Gson by lazy { getKoin().get() }
    private val dsAuthPrimaryTokenRepository: OidcTokenFetcher by lazy { getKoin().get() }
    private val oAuthTokenRepository: RefreshTokenRepository by lazy { getKoin().get() }
    private val logger: Logger2 by lazy { getKoin().get() }

    // Emits an empty store URL when the IPC lookup fails
    private object EmptyOnErrorFunction : Function<Throwable, Observable<String>> {
        /**
         * Turns any failure into a normal emission followed by completion, so subscribers never
         * see onError from the IPC URL path and must check for the empty value instead.
         */
        override fun apply(error: Throwable): Observable<String> {
            return returnEmptyString(error)
        }

        private fun returnEmptyString(error: Throwable): Observable<String> {
            return Observable.just("")
        }
    }

    private fun saveOAuthToken(oAuthToken: OAuthToken, tokens: SSOTokens) {
        // Pairs the bundle's user, store, domain, client and scope fields with the separately
        // parsed OAuth token.
        val oAuthParams = OidcDbDataParams(tokens.userId, tokens.storeUrl,
                tokens.authDomain, tokens.clientId, tokens.scope, oAuthToken)
        logger.logDebug(tag, "Saving oAuth token from SSOTokensString")
        oAuthTokenRepository.saveOidcParams(oAuthParams)
    }

    private fun handleSsoTokens(tokens: SSOTokens): Boolean{
        // A malformed challenge aborts the import with false before anything is written, and a
        // null parse result is treated as failure as well.
        val challenge = try {
            gson.fromJson(tokens.challenge, AuthChallenge::class.java)
        } catch (ex: JsonSyntaxException) {
            logger.logWarning(tag, "!@ jsonSyntaxException while parsing authChallenge")
            return false
        }
        var result = false
        if (challenge != null)
            result = savePrimaryTokens(challenge, tokens)

        // The OAuth token is optional: it is attempted only after a successful primary save, and
        // its own failure does not change the returned result.
        if (result && tokens.oauthToken.isNotEmpty()) {
            saveOAuthTokenFrom(tokens)
        }
        return result
    }

    private fun savePrimaryTokens(challenge: AuthChallenge, tokens: SSOTokens): Boolean {
        val requestParamInternal = try {
            // Parsing the service URL comes first, so a malformed URL returns false before any
            // token is parsed or saved.
            val serviceUrl = citrix.java.net.URL.createObject(tokens.serviceUrl)
            RequestParamInternal(serviceUrl,
                    tokens.storeUrl, challenge, tokens.userId, null, TokenType.PRIMARY)
        }
        catch (ex: MalformedURLException)
        {
            logger.logWarning(tag, "!@ malformedUrlException while parsing ssoTokens for serviceUrl")
            return false
        }

        val tokenResponse = try {
            gson.fromJson(tokens.primaryToken, RequestTokenResponse::class.java)
        }
        catch (ex: JsonSyntaxException)
        {
            logger.logWarning(tag, "!@ jsonSyntaxException while parsing primary token")
            return false
        }
        // Both the challenge and the primary token response are parsed before any write, so a bad
        // primary token leaves storage untouched.
        if (tokenResponse != null) {
            return savePrimaryToken(requestParamInternal, tokenResponse)
        } else {
            return false
        }
    }

    private fun savePrimaryToken(requestParamInternal: RequestParamInternal, tokenResponse: RequestTokenResponse): Boolean {
        logger.logDebug(tag, "Saving primary token from SSOTokensString")
        dsAuthPrimaryTokenRepository.saveOidcToken(requestParamInternal, tokenResponse)
        // The result reflects only that parsing succeeded, because nothing returned by
        // saveOidcToken is checked here.
        return true
    }

    private fun saveOAuthTokenFrom(tokens: SSOTokens) {
        val oAuthToken = try {
            gson.fromJson(tokens.oauthToken, OAuthToken::class.java)
        } catch (ex: JsonSyntaxException) {
            logger.logWarning(tag, "!@ jsonSyntaxException while parsing oAuth token")
            null
        }
        // Parse failures are logged and skipped here, so hasPreference can still return true with
        // no OAuth token saved.
        if (oAuthToken != null) {
            saveOAuthToken(oAuthToken, tokens)
        }
    }

    override fun observeStoreUrl(): Observable<String> {
        return fetchActiveStoreUrlWithFallback()
    }

    override fun setStoreUrl(url: String) {
        dbDataSource.setStoreUrl(url)
    }

    override fun observeStoreInfo(): Observable<StoreInfo> {
        // Any database error, such as NoDataError, switches to IPC. Unlike the URL path, an IPC
        // failure here still reaches the subscriber as an error.
        return dbDataSource.observeStoreInfo().onErrorResumeNext(Function<Throwable, Observable<StoreInfo>> {
            ipcDataSource.observeStoreInfo()
        })
    }

    override fun getPreference(storeUrl: String): String? {
        return dbDataSource.getPreference(storeUrl)
    }

    override fun getStoreInfo(): StoreInfo? {
        // Bypasses the database and asks the IPC source directly.
        return ipcDataSource.getStoreInfo()
    }

    /**
     * Example trace: a bundle with a valid challenge, a valid serviceUrl and a valid primary
     * token, but a malformed oauthToken, saves the primary token and returns true. The same bundle
     * with a malformed serviceUrl returns false and saves nothing.
     */
    override fun hasPreference(ssoTokensString: String): Boolean {
        val ssoTokens = try {
            gson.fromJson(ssoTokensString, SSOTokens::class.java)
        } catch (ex: JsonSyntaxException) {
            logger.logWarning(tag, "!@ jsonSyntaxException while parsing ssoTokens")
            return false
        }

        return if (ssoTokens != null) {
            handleSsoTokens(ssoTokens)
        } else {
            false
        }
    }

    fun fetchActiveStoreUrlWithFallback(): Observable<String> {
        // Database first; on any error, resubscribes to the IPC lookup. Since that lookup is
        // wrapped in EmptyOnErrorFunction, errors from either source do not reach the subscriber.
        return dbDataSource.observeStoreUrl().onErrorResumeNext(Function<Throwable, Observable<String>> {
            fetchActiveStoreUrlFromIpc()
        })
    }

    fun fetchActiveStoreUrlFromIpc(): Observable<String> {
        // Each subscription runs a new trusted-app lookup, and a failure becomes an empty string
        // rather than NoDataError.
        return ipcDataSource.observeStoreUrl().onErrorResumeNext(EmptyOnErrorFunction)
    }
}
