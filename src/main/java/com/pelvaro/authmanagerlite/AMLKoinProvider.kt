package com.pelvaro.authmanagerlite

import android.content.Context
import com.pelvaro.workspace.helper.WHModule
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.dsl.koinApplication

/**
 * Holds the auth manager's own Koin instance, apart from any global one the host app starts.
 */
object AMLKoinProvider {

    /** The host app's IAMLClientDependency (bound as "amlClientDependency"). */
    const val CLIENT_DEPENDENCY_PROPERTY = "amlClientDependencyProperty"

    @Volatile
    var koin: Koin? = null

    /**
     * Builds the instance once, with the modules of AMLModules; later calls keep it. A default
     * client dependency is set; the host replaces it by setting [CLIENT_DEPENDENCY_PROPERTY] before
     * the first token request.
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
        application.koin.setProperty(CLIENT_DEPENDENCY_PROPERTY, DefaultAMLClientDependency())
        // The workspace helper gets its own isolated Koin and the auth manager's cookie jar.
        WHModule.init(context.applicationContext ?: context, false, ClientDependencyProvider)
        RxErrorHandlerSetup.setErrorHandler()
    }
}
