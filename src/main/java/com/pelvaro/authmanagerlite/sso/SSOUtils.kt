package com.pelvaro.authmanagerlite.sso

/** The same type under the name its callers use. */
internal typealias SSOUtils = SsoTokenClient
