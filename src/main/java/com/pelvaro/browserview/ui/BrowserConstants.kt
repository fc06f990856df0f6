/*
 * Error description strings and the blank page URL used by the browser view.
 */
package com.pelvaro.browserview.ui

internal const val dnsLookupFailed = "net::ERR_NAME_NOT_RESOLVED"
internal const val internetDisconnected = "net::ERR_INTERNET_DISCONNECTED"
internal const val blankPage = "about:blank"
