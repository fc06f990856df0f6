package com.pelvaro.authmanagerlite.authtoken.datasource

/** The same type under the name its callers use. */
internal typealias SecondaryDbHelper = SecondaryTokenRepository
