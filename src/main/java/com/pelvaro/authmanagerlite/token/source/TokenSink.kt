/*
 * Callback contract that receives a token row's parameters or a store URL.
 */
package com.pelvaro.authmanagerlite.token.source

import com.pelvaro.authmanagerlite.authcode.OidcDbDataParams

interface TokenSink {
    fun receiveToken(oidcDbParam: OidcDbDataParams)
    fun receiveStoreUrl(storeUrl: String)
}
