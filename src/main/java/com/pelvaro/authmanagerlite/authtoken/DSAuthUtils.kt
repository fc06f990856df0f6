package com.pelvaro.authmanagerlite.authtoken

/** The same type under the name its callers use. */
typealias DSAuthUtils = AuthTokenRequestFactory
