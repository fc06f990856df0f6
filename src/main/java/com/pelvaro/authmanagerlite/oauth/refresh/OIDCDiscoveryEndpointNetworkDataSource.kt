/*
 * Fetches OIDC discovery endpoint data as an Observable that makes one blocking GET request when
 * subscribed. A 200 response body is parsed and validated into a single OIDCDiscoveryEndPoint, and
 * then the stream completes. Any other status code, or an AMLException raised during the call or
 * parsing, logs a warning and ends the stream with an error.
 */
package com.pelvaro.authmanagerlite.oauth.refresh

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.contracts.Logger2
import com.pelvaro.authmanagerlite.common.exceptions.AMLException
import com.pelvaro.authmanagerlite.common.exceptions.UnexpectedResponseCode
import com.pelvaro.authmanagerlite.data.model.OIDCDiscoveryEndPoint
import com.pelvaro.authmanagerlite.data.model.OIDCEndpointParams
import com.pelvaro.authmanagerlite.data.xml.OidcDiscoveryParser
import com.pelvaro.authmanagerlite.network.RetrofitServiceProvider
import io.reactivex.Observable
import java.net.HttpURLConnection
import org.koin.core.inject

internal class OIDCDiscoveryEndpointNetworkDataSource: AMLKoinComponent {
    private val tag = "OIDCNwDataSource"
    private val networkTokenProvider : RetrofitServiceProvider by inject()
    private val logger: Logger2 by inject()
    fun fetchOidcEndpoints(oidcEndpointParams: OIDCEndpointParams): Observable<OIDCDiscoveryEndPoint> {
        // Nothing is requested until subscription, and each subscriber triggers its own request.
        return Observable.create<OIDCDiscoveryEndPoint> {
            try
            {
                val response = networkTokenProvider.getService().getRequest(oidcEndpointParams.oidcEndpointUrl).execute()
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    it.onNext(OidcDiscoveryParser(response.body()?.string()).parseValidated())
                    it.onComplete()
                }
                else {
                    logger.logWarning(tag, "Unexpected response type from server ${response.code()}")
                    // tryOnError does not report the error as undeliverable if the subscriber has
                    // already disposed.
                    it.tryOnError(UnexpectedResponseCode(response.code()))
                }
            }
            catch (aex: AMLException)
            {
                logger.logWarning(tag, "Error parsing oidc discovery endpoints $aex")
                it.tryOnError(aex)
            }
        }
    }
}
