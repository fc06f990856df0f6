package com.pelvaro.workspace.helper

import org.koin.core.module.Module

/**
 * Koin module registry that provides the SDK's modules.
 */
object KoinModuleRegistry {
    /**
     * Both the global and the isolated Koin start paths take their modules from here.
     */
    fun getModules(): List<Module> = KoinModules.getModules()
}
