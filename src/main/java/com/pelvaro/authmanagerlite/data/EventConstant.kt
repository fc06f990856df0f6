/*
 * Holds the event name strings as companion-object values that are read as EventConstant.NAME, and
 * each value is a distinct fixed string.
 */
package com.pelvaro.authmanagerlite.data

class EventConstant {
    /**
     * These are plain vals rather than const, so Java code reaches them through the Companion
     * getters.
     */
    companion object {
        val ONLINE_AUTH_SUCCEEDED  : String = "Online_Auth_Succeeded"
        val LOGIN_USING_CUSTOMTAB  : String = "Login_Using_CustomTab"
        val LOGIN_USING_WEBVIEW    : String = "Login_Using_WebView"
        val CONTROL_SWITCH_AUTHTO_SSP    : String = "ControlSwitch_AuthToSSP"
        val PRIMARY_TOKEN_OBTAINED    : String = "Primary_Token_Obtained"
        val PRIMARY_TOKEN_NOT_OBTAINED    : String = "Primary_Token_NotObtained"
        val SECONDARY_TOKEN_OBTAINED    : String = "Secondary_Token_Obtained"
        val SECONDARY_TOKEN_NOT_OBTAINED    : String = "Secondary_Token_NotObtained"
    }
}
