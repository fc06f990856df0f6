package com.pelvaro.workspace.helper

import com.pelvaro.workspace.helper.model.CtxStoreAuthType
import com.pelvaro.workspace.helper.model.CtxStoreAuthTypeCallback
import com.pelvaro.workspace.helper.model.CtxStoreDiscoveryDocumentCallback
import com.pelvaro.workspace.helper.model.IWHProvider
import com.pelvaro.workspace.helper.model.Result
import org.koin.core.inject

/**
 * Singleton service that forwards calls to the [IWHProvider] registered in Koin.
 */
object WHProviderService: WHKoinComponent{
    /**
     * Resolved lazily on first use, so WHModule.init must have run before any method here is
     * called.
     */
    private val whProvider: IWHProvider by inject()

    /**
     * Returns at once; the result arrives through the callback.
     */
    @JvmStatic
    fun authenticationTypeForStoreAsync(
        url: String,
        ctxStoreAuthTypeCallback: CtxStoreAuthTypeCallback
    ) = whProvider.authenticationTypeForStoreAsync(url, ctxStoreAuthTypeCallback)

    /**
     * May block the calling thread, so keep calls off the main thread.
     */
    @JvmStatic
    fun authenticationTypeForStoreSync(url: String):
            Result.Success<CtxStoreAuthType> =
        whProvider.authenticationTypeForStoreSync(url)

    @JvmStatic
    fun doStoreDiscoveryForStoreURL(
        url: String,
        ctxStoreDiscoveryCallback: CtxStoreDiscoveryDocumentCallback
    ) = whProvider.doStoreDiscoveryForStoreURL(url, ctxStoreDiscoveryCallback)
}
