/*
 * Registers NetworkDiscoveryDataSource as the IDiscoveryDataSource of a Koin module, resolvable
 * only with its named qualifier.
 */
package com.pelvaro.workspace.helper

import com.pelvaro.workspace.helper.discovery.NetworkDiscoveryDataSource
import com.pelvaro.workspace.helper.model.IDiscoveryDataSource
import org.koin.core.module.Module
import org.koin.core.qualifier.named

internal object DiscoveryDataSourceModule {
    fun defineModule(module: Module) {
        // A single is built on first lookup and then reused by that Koin container.
        module.single<IDiscoveryDataSource>(named("discoveryNetworkDataSourceName")) { NetworkDiscoveryDataSource() }
    }
}
