/*
 * Fetches a token by asking trusted apps on the device over inter-process calls instead of the
 * network. It stores the token in the primary database and emits it as an Rx stream. Only the
 * two-argument validateResponse does work, and it never reads its response argument. Inside
 * Observable.create it queries each trusted package in turn through SSOUtils and stops at the
 * first non-null result. The other TokenVerifier methods throw UnsupportedOperationException.
 */
package com.pelvaro.authmanagerlite.authtoken.datasource

import android.content.Context
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.authtoken.contracts.IDSAuthDbOperationHelper
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenVerifier
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import com.pelvaro.authmanagerlite.common.exceptions.NoDataError
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.sso.SSOUtils
import com.pelvaro.authmanagerlite.sso.TrustedAppsProvider
import io.reactivex.Observable
import org.koin.core.inject
import org.koin.core.qualifier.named
import retrofit2.Response

internal class PrimaryIpcDataSource : AMLKoinComponent, TokenVerifier {

    private val tag = "DSAuthPrimaryIPCDataSource"

    private val trustedAppsProvider: TrustedAppsProvider by inject()
    private val logger: ILogger by inject()

    private val ssoUtils: SSOUtils by inject()

    private val context: Context by inject()

    /**
     * The "primaryDBHelper" qualifier selects the same database helper binding that
     * PrimaryOidcNetworkDataSource injects.
     */
    private val dbOperationHelper: IDSAuthDbOperationHelper by inject(named("primaryDBHelper"))

    override fun validateResponse(
        requestParamInternal: RequestParamInternal,

        response: Response<String>
    ): Observable<Result<RequestTokenResponse>> {
        logger.logInfo(tag, "!@ triggering ipc data source...")
        return Observable.create {
            // Stays null when no package answers, including when the trusted package list is
            // empty, which leads to the NoDataError branch.
            var result: Result<RequestTokenResponse>? = null
            //iterate over possible app package names
            for (pkg in trustedAppsProvider.getTrustedPackages(context)) {
                logger.logInfo(tag, "!@ fetching from app $pkg")
                result = ssoUtils.getToken(requestParamInternal, pkg, "v1/token")

                // The first package that returns a non-null result wins, and later packages are
                // not queried.
                if (result != null) {
                    break
                }
            }

            if (result != null) {
                // The token is written to the database before it is emitted, so the store is
                // updated by the time subscribers receive onNext.
                saveToken(requestParamInternal, (result as Result.Success).data)
                it.onNext(result)
                it.onComplete()
            } else {
                // tryOnError does not throw when the downstream has already been disposed; in that
                // case it returns false.
                it.tryOnError(NoDataError())
            }
        }

    }

    override fun validateResponse(
        requestParamInternal: RequestParamInternal,
        response: Response<String>,
        accessToken: String
    ): Observable<Result<RequestTokenResponse>> {
        throw UnsupportedOperationException()
    }

    /**
     * Delegates to the primary database helper; validateResponse calls this before emitting.
     */
    fun saveToken(requestParamInternal: RequestParamInternal, requestTokenResponse: RequestTokenResponse) {

        dbOperationHelper.saveToken(requestParamInternal, requestTokenResponse)
    }

    override fun isTokenValid(requestTokenResponse: RequestTokenResponse, storeUrl: String)
            : Boolean {
        throw UnsupportedOperationException()
    }

    override fun isSignatureValid(token: String, storeUrl: String): Boolean {
        throw UnsupportedOperationException()
    }
}
