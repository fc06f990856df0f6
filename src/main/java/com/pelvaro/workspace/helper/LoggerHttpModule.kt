/*
 * Registers the logger, the HTTP client provider and the cookie jar provider as Koin singletons,
 * each created on first lookup and then shared.
 */
package com.pelvaro.workspace.helper

import com.pelvaro.workspace.helper.common.CookieJarProvider
import com.pelvaro.workspace.helper.common.DefaultCookieJarProvider
import com.pelvaro.workspace.helper.common.DefaultLogger
import com.pelvaro.workspace.helper.common.HttpClientProviderImpl
import com.pelvaro.workspace.helper.common.ILogger
import com.pelvaro.workspace.helper.model.IHttpClientProvider
import org.koin.core.module.Module

internal object LoggerHttpModule {

    /**
     * No qualifiers are given, so each definition is resolved by its interface type alone.
     */
    fun defineModule(module: Module) {
        module.single<ILogger> { DefaultLogger() }
        module.single<IHttpClientProvider> { HttpClientProviderImpl() }
        module.single<CookieJarProvider> { DefaultCookieJarProvider() }
    }
}
