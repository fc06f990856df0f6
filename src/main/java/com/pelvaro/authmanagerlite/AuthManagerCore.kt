package com.pelvaro.authmanagerlite

/** The same type under the name its callers use. */
internal typealias AuthManagerCore = AuthManagerLiteImpl
