package com.pelvaro.workspace.helper

import com.pelvaro.workspace.helper.model.IWHClientDependency
import com.pelvaro.workspace.helper.model.IWHGetClientDependency
import org.koin.core.module.Module
import org.koin.core.qualifier.named

internal object WebClientDependencyModule {
    fun defineModule(module: Module) {
        module.single<IWHClientDependency>(named("whClientDependencyWrapperName")) { WHClientDependencyImpl() }

        // Allowed to replace an existing definition with the same name
        module.single<IWHGetClientDependency>(named("whGetClientDependencyName"), override = true) {
            // Runs at first lookup, not at module load, so the property only has to be set by
            // then. Read from the Koin WHModule.init set it on: the isolated one, else this one.
            (KoinHolder.getKoin() ?: getKoin()).getProperty<IWHGetClientDependency>("whGetClientDependencyProperty")!!
        }
    }
}
