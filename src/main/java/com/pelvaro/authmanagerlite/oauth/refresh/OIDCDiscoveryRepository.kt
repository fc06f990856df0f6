/*
 * Wraps the network discovery fetch so that its blocking request runs off the caller's thread.
 */
package com.pelvaro.authmanagerlite.oauth.refresh

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.data.model.OIDCDiscoveryEndPoint
import com.pelvaro.authmanagerlite.data.model.OIDCEndpointParams
import io.reactivex.Observable
import io.reactivex.Scheduler
import org.koin.core.inject
import org.koin.core.qualifier.named

internal class OIDCDiscoveryRepository : AMLKoinComponent {

    private val oidcNetworkDataSource: OIDCDiscoveryEndpointNetworkDataSource by inject()
    private val scheduler: Scheduler by inject(named("schedulerIO"))
    fun fetchOidcEndpoints(oidcEndpointParams: OIDCEndpointParams): Observable<OIDCDiscoveryEndPoint> {
        // subscribeOn runs the create block, and so the execute call, on the injected
        // "schedulerIO" scheduler. Downstream operators also run there unless the caller adds
        // observeOn.
        return oidcNetworkDataSource.fetchOidcEndpoints(oidcEndpointParams).subscribeOn(scheduler)
    }
}
