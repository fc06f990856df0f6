/*
 * Forwards each discovery request to the network data source bound under
 * discoveryNetworkDataSourceName. getUrl logs a debug line and returns the data source's
 * observable for the given parameters. getUrlHeader returns the header observable for a URL
 * without logging. The data source and the logger are injected lazily, so each is looked up only
 * when first used.
 */
package com.pelvaro.workspace.helper.discovery

import com.pelvaro.workspace.helper.WHKoinComponent
import com.pelvaro.workspace.helper.common.ILogger
import com.pelvaro.workspace.helper.model.DiscoveryDocumentParams
import com.pelvaro.workspace.helper.model.DiscoveryDocumentResult
import com.pelvaro.workspace.helper.model.IDiscoveryDataSource
import com.pelvaro.workspace.helper.model.IDiscoveryRepository

import io.reactivex.Observable

import org.koin.core.inject
import org.koin.core.qualifier.named

class DiscoveryRepository : WHKoinComponent, IDiscoveryRepository  {
    private val logTag = "DiscoveryRepository"

    private val networkDataSourceLazy: kotlin.Lazy<IDiscoveryDataSource> = inject(named("discoveryNetworkDataSourceName"))
    private val networkDataSource : IDiscoveryDataSource by networkDataSourceLazy

    private val loggerLazy: kotlin.Lazy<ILogger> = inject()
    private val logger : ILogger by loggerLazy

    override fun getUrl(discoveryDocumentParams: DiscoveryDocumentParams): Observable<DiscoveryDocumentResult> {
        logger.debug(logTag, "Getting requested url from repo")
        return networkDataSource.getUrl(discoveryDocumentParams)
    }

    override fun getUrlHeader(url: String): Observable<String> {
        return networkDataSource.getUrlHeader(url)
    }
}
