/*
 * Exposes discovery-document lookup as an observable use case. createObservable passes its
 * parameters unchanged to the repository bound under discoveryRepositoryName. That repository is
 * resolved lazily on the first call, not when the use case is built.
 */
package com.pelvaro.workspace.helper.discovery

import com.pelvaro.workspace.helper.common.ObservableUseCase
import com.pelvaro.workspace.helper.model.DiscoveryDocumentParams
import com.pelvaro.workspace.helper.model.DiscoveryDocumentResult
import com.pelvaro.workspace.helper.model.IDiscoveryRepository

import io.reactivex.Observable

import org.koin.core.inject
import org.koin.core.qualifier.named

class DiscoveryDocumentUseCase : ObservableUseCase<DiscoveryDocumentParams, DiscoveryDocumentResult>() {

    private val repositoryLazy: Lazy<IDiscoveryRepository> = inject(named("discoveryRepositoryName"))
    private val repository : IDiscoveryRepository by repositoryLazy

    override fun createObservable(param: DiscoveryDocumentParams): Observable<DiscoveryDocumentResult> = repository.getUrl((param))
}
