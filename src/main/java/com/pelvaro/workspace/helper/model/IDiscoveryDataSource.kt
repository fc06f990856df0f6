/*
 * A data source that emits, as Observables, a discovery result for the given params and a header
 * string for a URL.
 */
package com.pelvaro.workspace.helper.model

import io.reactivex.Observable

interface IDiscoveryDataSource {
    fun getUrl(discoveryDocumentParams: DiscoveryDocumentParams): Observable<DiscoveryDocumentResult>

    fun getUrlHeader(url: String): Observable<String>
}
