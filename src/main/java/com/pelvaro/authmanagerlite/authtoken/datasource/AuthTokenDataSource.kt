package com.pelvaro.authmanagerlite.authtoken.datasource

/** The same type under the name its callers use. */
typealias AuthTokenDataSource = AuthTokenDbDataSource
