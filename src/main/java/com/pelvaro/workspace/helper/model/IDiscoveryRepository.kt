/*
 * A repository contract with the same two Observable methods as IDiscoveryDataSource, taking
 * identical parameters and returning identical result types.
 */
package com.pelvaro.workspace.helper.model

import io.reactivex.Observable

interface IDiscoveryRepository {
    fun getUrl(discoveryDocumentParams: DiscoveryDocumentParams): Observable<DiscoveryDocumentResult>
    fun getUrlHeader(url: String): Observable<String>
}
