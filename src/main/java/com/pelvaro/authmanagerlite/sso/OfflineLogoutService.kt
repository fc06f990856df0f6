/*
 * LogoutService variant scheduled under operation 2 that skips the token network checks by always
 * reporting pending work. It inherits the cookie clearing and the local and trusted-app steps.
 */
package com.pelvaro.authmanagerlite.sso

import com.pelvaro.authmanagerlite.AMLKoinComponent

internal class OfflineLogoutService : LogoutService() {
  override fun hasPendingData(storeUrl: String): Boolean {
    return true
  }

  companion object : AMLKoinComponent {
    fun operationId(storeUrl: String): Int {
      return scheduleJob(data = storeUrl, operation = 2,
        jobClassName = OfflineLogoutService::class.java.name)
    }
  }
}
