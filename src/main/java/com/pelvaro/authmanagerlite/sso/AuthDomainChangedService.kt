/*
 * Background job keyed by an old auth domain string, scheduled by the companion under operation 3.
 * Locally it logs the value of getTokenVersion for that domain. It then calls
 * SsoTokenClient.deleteRows on each trusted package's v1/authDomainChanged path with the domain as
 * storeUrl, logging each count.
 */
package com.pelvaro.authmanagerlite.sso

import android.content.pm.PackageManager
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.userinfo.contracts.UserInfoStorage
import org.koin.core.inject
import org.koin.core.qualifier.named

internal class AuthDomainChangedService : CallSelfAndTrustedAppsService() {
  private val trustedAppsProvider: TrustedAppVerifier by inject()
  private val ssoUtils: SsoTokenClient by inject()
  private val userInfoDbOperationHelper: UserInfoStorage by inject(named("userInfoDBHelperName"))

  override fun onJobStart(data: String) {
  }

  override fun hasPendingData(data: String): Boolean {
    // Always reports pending work, unlike LogoutService, which validates tokens first.
    return true
  }

  override fun processData(oldAuthDomain: String) {
    val count = userInfoDbOperationHelper.getTokenVersion(authDomain = oldAuthDomain)
    logger.logInfo("AuthDomainChangedService", "!@ deleted $count for self")
  }

  @Throws(PackageManager.NameNotFoundException::class)
  override fun completeData(oldAuthDomain: String) {
    // A NameNotFoundException from getTrustedPackages propagates out, as the @Throws annotation
    // declares, so no package is processed.
    for (trustedApp: String in trustedAppsProvider.getTrustedPackages(context)) {
      val count = ssoUtils.deleteRows(packageName = trustedApp, path = "v1/authDomainChanged", storeUrl = oldAuthDomain)
      logger.logInfo("AuthDomainChangedService", "!@ deleted $count for app $trustedApp")
    }
  }

  companion object Notifier : AMLKoinComponent {
    /**
     * Returns the Int produced by scheduleJob, and the old domain travels as the job's data
     * string.
     */
    fun operationId(oldAuthDomain: String): Int {
      return scheduleJob(data = oldAuthDomain, operation = 3,
        jobClassName = AuthDomainChangedService::class.java.name)
    }
  }
}
