package com.pelvaro.authmanagerlite.userinfo.contracts

/** The same type under the name its callers use. */
typealias IUserInfoDbOperationHelperImpl = UserInfoStorage
