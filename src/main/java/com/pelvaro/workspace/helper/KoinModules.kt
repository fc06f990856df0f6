/*
 * Wraps each helper object's defineModule call in its own Koin module and gathers the seven
 * modules into one list, which KoinModules hands out.
 */
package com.pelvaro.workspace.helper

import org.koin.core.module.Module
import org.koin.dsl.module

private val dataSourceModule = module { DiscoveryDataSourceModule.defineModule(this) }
private val webClientDependencyModule = module { WebClientDependencyModule.defineModule(this) }

private val discoveryRepositoryModule = module { DiscoveryRepositoryModule.defineModule(this) }
private val useCaseModule = module { UseCaseModule.defineModule(this) }
private val providerModule = module { ProviderModule.defineModule(this) }
private val coreModules = module { LoggerHttpModule.defineModule(this) }
private val schedulerModule = module { SchedulerModule.defineModule(this) }

/**
 * None of these definitions asks for eager creation, so each is built at lookup and dependencies
 * between modules do not hinge on list order.
 */
private val allModules = arrayListOf(
    coreModules,
    dataSourceModule,
    discoveryRepositoryModule,
    useCaseModule,
    providerModule,
    webClientDependencyModule,
    schedulerModule
)

object KoinModules {
    // Returns the shared list itself, not a copy, so a caller that changes it changes what every
    // later call gets.
    fun getModules(): ArrayList<Module> {
        return allModules
    }
}
