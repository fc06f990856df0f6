/*
 * Registers ActiveStoreSource and UserInfoIpcDataSource as StoreInfoProvider factories, told apart
 * only by qualifier, so each lookup builds a new instance.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.userinfo.contracts.StoreInfoProvider
import com.pelvaro.authmanagerlite.userinfo.db.ActiveStoreSource
import com.pelvaro.authmanagerlite.userinfo.db.UserInfoIpcDataSource
import org.koin.core.module.Module
import org.koin.core.qualifier.named

internal object UserInfoDataSourceModule {

    fun define(module: Module) {
        // Both data sources may replace definitions registered earlier under the same name
        module.factory<StoreInfoProvider>(qualifier = named("userInfoDbDataSourceName"), override = true) { ActiveStoreSource() }
        // The qualifier string, not the class, selects the source, and a mismatched name resolves
        // to neither.
        module.factory<StoreInfoProvider>(qualifier = named("userInfoIpcDataSourceName"), override = true) { UserInfoIpcDataSource() }
    }
}
