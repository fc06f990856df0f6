/*
 * Logout job for one store URL, passed as the job data. onJobStart clears WebView session cookies,
 * and hasPendingData checks the stored tokens against two network verifiers. processData logs the
 * login attempts read for the store locally, and completeData calls deleteToken on each trusted
 * package's v1/logout path with that URL. The class is open, and OfflineLogoutService reuses
 * everything except the network check.
 */
package com.pelvaro.authmanagerlite.sso

import android.content.pm.PackageManager
import android.webkit.CookieManager
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.IAMLClientDependency
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenVerifier
import com.pelvaro.authmanagerlite.userinfo.contracts.UserInfoStorage
import java.io.IOException
import org.koin.core.get
import org.koin.core.inject
import org.koin.core.qualifier.named

internal open class LogoutService : CallSelfAndTrustedAppsService() {

  private val ssoUtils: SsoTokenClient by inject()
  private val trustedAppsProvider: TrustedAppVerifier by inject()
  private val dsAuthNetwork: TokenVerifier by inject(named("primaryTokenAthenaNwkDataSourceName"))
  private val oidcNetwork: TokenVerifier by inject(named("primaryTokenOidcNwkDataSourceName"))
  private val userInfoDbOperationHelper: UserInfoStorage by inject(named("userInfoDBHelperName"))

  override fun onJobStart(data: String) {
    // Passing null means no callback is told when the removal finishes.
    CookieManager.getInstance().removeSessionCookies(null)
  }

  @Throws(IOException::class)
  override fun hasPendingData(storeUrl: String): Boolean {
    // Starts true, so a store with neither a stored token nor an OIDC configuration passes. For
    // example, a valid token with an invalid OIDC signature yields false.
    var tokenValidation = true
    val token = userInfoDbOperationHelper.requestToken(storeUrl = storeUrl)
    if (token != null) {
      tokenValidation = dsAuthNetwork.isTokenValid(authToken = token,
        authDomain = storeUrl)
    }

    // This dependency is resolved with get on every call, rather than lazily injected like the
    // fields.
    val amlClientWrapper : IAMLClientDependency = get(named("amlClientDependencyWrapper"))
    val oidcConfig = amlClientWrapper.getOIDCConfiguration(authDomain = storeUrl)
    if (oidcConfig != null) {
      val userToken = userInfoDbOperationHelper.createAuthToken(storeUrl = storeUrl,
        authenticationProfileId = oidcConfig.athenaClientID,
        scopes = oidcConfig.scope)
      if (userToken != null) {
        // The OIDC call is made even when the first one already failed
        tokenValidation = oidcNetwork.isSignatureValid(authToken = userToken,
          authDomain = storeUrl) && tokenValidation
      }
    }
    // Nothing is caught in this method, so an exception from a verifier leaves it instead of
    // becoming false.
    return tokenValidation
  }

  override fun processData (storeUrl: String) {
    val count = userInfoDbOperationHelper.getLoginAttempts(storeUrl = storeUrl)
    logger.logInfo("LogoutService", "!@ deleted $count for self")
  }

  @Throws(PackageManager.NameNotFoundException::class)
  override fun completeData (storeUrl: String) {
    val trustedApps = trustedAppsProvider.getTrustedPackages(context = context)
    for (trustedApp in trustedApps) {
      val count = ssoUtils.deleteToken(packageName = trustedApp, path = "v1/logout", storeUrl = storeUrl)
      logger.logInfo("LogoutService", "!@ deleted $count for app $trustedApp")
    }
  }

  companion object Notifier : AMLKoinComponent {
    fun operationId(storeUrl: String): Int {
      return scheduleJob(data = storeUrl, operation = 1,
        jobClassName = LogoutService::class.java.name)
    }
  }
}
