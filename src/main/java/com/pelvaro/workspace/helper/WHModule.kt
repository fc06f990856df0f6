package com.pelvaro.workspace.helper

import android.app.Application
import android.content.Context
import com.pelvaro.workspace.helper.model.IWHGetClientDependency
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.core.context.startKoin

object WHModule {

    @JvmStatic
    @Synchronized
    fun init(context: Context, shouldStartKoin: Boolean = true, getClientDependency: IWHGetClientDependency) {
        // The synchronized flag makes repeated init calls no-ops, and their arguments, including a
        // different dependency, are ignored.
        if (!isInitialized) {
            appContextPrecondition(context)
            var startedKoin: Koin? = null
            if (shouldStartKoin) {
                startedKoin = startKoin {
                    androidContext(context)
                    modules(KoinModuleRegistry.getModules())
                }.koin
            } else {
                // When shouldStartKoin is false, an isolated Koin is built and the host app's
                // global Koin is left untouched.
                KoinHolder.initKoin(context, KoinModuleRegistry.getModules())
            }
            (KoinHolder.getKoin() ?: startedKoin)!!.setProperty("whGetClientDependencyProperty", getClientDependency)
            isInitialized = true
        }
    }

    @JvmStatic
    fun init(context: Context, getClientDependency: IWHGetClientDependency) {
        init(context, true, getClientDependency)
    }

    /**
     * Throws IllegalArgumentException for a non-Application context, before any Koin is created.
     */
    private fun appContextPrecondition(context: Context) =
        require((context is Application)) { "WHModule should be initialized with application context" }

    private var isInitialized: Boolean = false
}
