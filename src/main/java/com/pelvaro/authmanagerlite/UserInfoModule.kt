/*
 * Binds user-info storage as a named singleton and the store-info repository as a named factory.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.userinfo.contracts.StoreInfoManager
import com.pelvaro.authmanagerlite.userinfo.contracts.UserInfoStorage
import com.pelvaro.authmanagerlite.userinfo.db.UserInfoDbOperationHelperImpl
import com.pelvaro.authmanagerlite.userinfo.db.UserInfoRepository
import org.koin.core.module.Module
import org.koin.core.qualifier.named

internal object UserInfoModule {

    fun define(module: Module) {
        // One storage helper is shared per container, so all users see the same instance.
        module.single<UserInfoStorage>(qualifier = named("userInfoDBHelperName")) { UserInfoDbOperationHelperImpl() }
        // Unlike the storage above, this is a factory, so each injection gets its own repository.
        module.factory<StoreInfoManager>(qualifier = named(name = "userInfoRepositoryName")) { UserInfoRepository() }
    }
}
