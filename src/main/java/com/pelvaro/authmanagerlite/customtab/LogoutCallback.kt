package com.pelvaro.authmanagerlite.customtab

/**
 * Told when the web logoff page has finished, so the logout screen can close.
 */
interface LogoutCallback {
    fun onLogout()
}
