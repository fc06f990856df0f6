/*
 * Background job with no meaningful payload: the companion schedules it under operation 4 with a
 * fixed data string, and none of the hooks read it. Locally it logs the account count from
 * UserInfoStorage. It then passes each trusted package's v1/cleanDatabase path to
 * SsoTokenClient.deleteToken without a store URL.
 */
package com.pelvaro.authmanagerlite.sso

import android.content.pm.PackageManager
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.userinfo.contracts.UserInfoStorage
import org.koin.core.inject
import org.koin.core.qualifier.named

internal class CleanDatabaseService : CallSelfAndTrustedAppsService() {
  private val trustedAppsProvider: TrustedAppVerifier by inject()
  private val ssoUtils: SsoTokenClient by inject()
  private val userInfoDbOperationHelper: UserInfoStorage by inject(named("userInfoDBHelperName"))

  override fun onJobStart(data: String) {
  }

  override fun hasPendingData(data: String): Boolean {
    // Always reports pending work.
    return true
  }

  override fun processData(data: String) {
    val count = userInfoDbOperationHelper.getAccountCount()
    logger.logInfo("CleanDatabaseService", "!@ deleted $count for self")
  }

  @Throws(PackageManager.NameNotFoundException::class)
  override fun completeData(data: String) {
    for (trustedApp: String in trustedAppsProvider.getTrustedPackages(context)) {
      val count = ssoUtils.deleteToken(packageName = trustedApp, path = "v1/cleanDatabase")
      logger.logInfo("CleanDatabaseService", "!@ deleted $count for app $trustedApp")
    }
  }

  companion object Notifier : AMLKoinComponent {
    fun operationId(): Int {
      // The literal "data" only fills the parameter, since processData and completeData ignore it.
      return scheduleJob(data = "data", operation = 4,
        jobClassName = CleanDatabaseService::class.java.name)
    }
  }
}
