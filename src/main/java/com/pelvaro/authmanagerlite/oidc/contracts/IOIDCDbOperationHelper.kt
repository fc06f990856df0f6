package com.pelvaro.authmanagerlite.oidc.contracts

import com.pelvaro.authmanagerlite.token.source.TokenSink

/** The same type under the name its callers use. */
typealias IOIDCDbOperationHelper = TokenSink
