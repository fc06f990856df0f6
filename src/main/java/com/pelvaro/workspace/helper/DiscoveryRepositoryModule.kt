/*
 * Registers DiscoveryRepository as the IDiscoveryRepository of a Koin module under a named
 * qualifier.
 */
package com.pelvaro.workspace.helper

import com.pelvaro.workspace.helper.discovery.DiscoveryRepository
import com.pelvaro.workspace.helper.model.IDiscoveryRepository
import org.koin.core.module.Module
import org.koin.core.qualifier.named

internal object DiscoveryRepositoryModule {
    fun defineModule(module: Module) {
        // A factory builds a new repository on every lookup, unlike a single.
        module.factory<IDiscoveryRepository>(named("discoveryRepositoryName")) { DiscoveryRepository() }
    }
}
