package com.pelvaro.authmanagerlite.authtoken.contracts

/** The same type under the name its callers use. */
internal typealias IDSAuthDbOperationHelper = TokenStore
