package com.pelvaro.authmanagerlite.network.contracts

/** The same type under the name its callers use. */
internal typealias IHttpClientProvider = OkHttpClientProvider
