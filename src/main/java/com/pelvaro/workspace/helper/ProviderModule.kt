/*
 * Binds WHProviderImpl as the one shared IWHProvider, looked up by type alone.
 */
package com.pelvaro.workspace.helper

import com.pelvaro.workspace.helper.model.IWHProvider
import org.koin.core.module.Module

internal object ProviderModule {
    fun defineModule(module: Module) {
        module.single<IWHProvider> { WHProviderImpl() }
    }
}
