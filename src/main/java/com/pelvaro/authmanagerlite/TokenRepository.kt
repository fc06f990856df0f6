package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.authtoken.contracts.TokenStore

/** The same type under the name its callers use. */
internal typealias TokenRepository = TokenStore
