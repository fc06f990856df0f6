/*
 * Reports whether the host app is currently in the background.
 */
package com.pelvaro.authmanagerlite

interface IAppStateHelper {
    fun isAppInBackground(): Boolean
}
