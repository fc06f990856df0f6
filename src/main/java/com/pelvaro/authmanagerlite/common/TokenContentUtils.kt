package com.pelvaro.authmanagerlite.common

/** The same type under the name its callers use. */
typealias TokenContentUtils = Placeholders
