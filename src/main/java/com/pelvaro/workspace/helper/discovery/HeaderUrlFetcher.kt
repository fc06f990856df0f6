/*
 * Use case that maps a URL to the repository's getUrlHeader observable. Koin resolves the
 * repository lazily under the name discoveryRepositoryName, so that binding must exist when
 * createObservable first runs.
 */
package com.pelvaro.workspace.helper.discovery

import com.pelvaro.workspace.helper.common.ObservableUseCase
import com.pelvaro.workspace.helper.model.IDiscoveryRepository

import io.reactivex.Observable

import org.koin.core.inject
import org.koin.core.qualifier.named

internal class HeaderUrlFetcher : ObservableUseCase<String, String>() {
    private val repository : IDiscoveryRepository by inject(
        qualifier = named("discoveryRepositoryName")
    )
    override fun createObservable(param: String): Observable<String> {
        return repository.getUrlHeader(param)
    }
}
