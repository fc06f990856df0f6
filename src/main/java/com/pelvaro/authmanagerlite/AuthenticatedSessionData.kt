package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.data.model.PrimaryTokenContext

/** The same type under the name its callers use: the state of one primary login. */
typealias AuthenticatedSessionData = PrimaryTokenContext
