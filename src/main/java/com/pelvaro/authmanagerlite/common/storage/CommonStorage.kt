package com.pelvaro.authmanagerlite.common.storage

/** The same type under the name its callers use. */
typealias CommonStorage = AmlCommonStore
