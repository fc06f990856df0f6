/*
 * Holds the log tag shared by the mobile VPN tunnel classes.
 */
package com.pelvaro.browser.mvpn

object TunnelConstant {
    const val TAG = "MVPN-SecureWeb"
}
