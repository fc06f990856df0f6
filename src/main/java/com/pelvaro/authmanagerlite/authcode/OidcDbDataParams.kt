package com.pelvaro.authmanagerlite.authcode

/** The same type under the name its callers use. */
typealias OidcDbDataParams = OIDCDbDataParams
