package com.pelvaro.authmanagerlite.customtab

/** The same type under the name its callers use. */
typealias CitrixAuthWebViewSchemeProvider = AuthRedirectHelper
