/*
 * Registers the discovery document use case and the header URL fetcher as factories of the same
 * wildcard ObservableUseCase type, told apart by name.
 */
package com.pelvaro.workspace.helper

import com.pelvaro.workspace.helper.common.ObservableUseCase
import com.pelvaro.workspace.helper.discovery.DiscoveryDocumentUseCase
import com.pelvaro.workspace.helper.discovery.HeaderUrlFetcher
import org.koin.core.module.Module
import org.koin.core.qualifier.named

internal object UseCaseModule {
    fun defineModule(module: Module) {
        // Lookup yields ObservableUseCase<*, *>, so callers cast to the concrete type arguments.
        module.factory<ObservableUseCase<*, *>>(named("discoveryUseCaseName")) { DiscoveryDocumentUseCase() }

        module.factory<ObservableUseCase<*, *>>(named("urlHeaderUseCaseName")) { HeaderUrlFetcher() }
    }
}
