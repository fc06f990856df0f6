package com.pelvaro.authmanagerlite.authtoken.datasource

import com.pelvaro.authmanagerlite.data.EventConstant

/**
 * The token db source for primary tokens: reports the primary-token events instead of the
 * secondary ones.
 */
internal class PrimaryAuthTokenDbDataSource : AuthTokenDbDataSource() {

    override fun notifySecondaryTokenObtained() {
        amlClientDependecy.onEvent(EventConstant.PRIMARY_TOKEN_OBTAINED)
    }

    override fun notifySecondaryTokenNotObtained() {
        amlClientDependecy.onEvent(EventConstant.PRIMARY_TOKEN_NOT_OBTAINED)
    }
}
