package com.pelvaro.authmanagerlite.authtoken.contracts

/** The same type under the name its callers use. */
typealias IDestroyTokensUtils = TokenStatusChecker
