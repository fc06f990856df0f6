package com.pelvaro.authmanagerlite.common.contracts

/** The same type under the name its callers use. */
typealias ILogger = Logger2
