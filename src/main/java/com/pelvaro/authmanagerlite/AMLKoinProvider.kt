package com.pelvaro.authmanagerlite

import android.content.Context
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.dsl.koinApplication

/**
 * Holds the auth manager's own Koin instance, apart from any global one the host app starts.
 */
object AMLKoinProvider {

    @Volatile
    var koin: Koin? = null

    /**
     * The host app's dependency (bound as "amlClientDependency"). Koin 2.1 properties hold strings
     * only, so the object is held here; the host sets it before the first token request.
     */
    @Volatile
    var clientDependency: IAMLClientDependency = DefaultAMLClientDependency()

    /**
     * Builds the instance once, with the modules of AMLModules; later calls keep it.
     */
    @Synchronized
    fun initKoinWithContext(context: Context) {
        if (koin != null) {
            return
        }
        val application = koinApplication {
            androidContext(context.applicationContext ?: context)
            modules(modules)
        }
        koin = application.koin
        RxErrorHandlerSetup.setErrorHandler()
    }
}
