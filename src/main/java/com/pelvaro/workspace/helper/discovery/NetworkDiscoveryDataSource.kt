/*
 * Fetches discovery data over HTTP with OkHttp and exposes each fetch as an RxJava Observable that
 * makes a blocking call when subscribed. getUrl is the main path. It either loads an account
 * record from the given URL and follows the service URL inside it, or treats the given URL as the
 * service URL directly. In both cases it then fetches and parses the discovery document from
 * there. getUrlHeader is separate and only reads the instance-id header from a URL. Every fetch
 * closes its response in a finally block and reports failures as ApiException values carrying a
 * DiscoveryErrorCode.
 */
package com.pelvaro.workspace.helper.discovery

import com.pelvaro.workspace.helper.WHKoinComponent
import com.pelvaro.workspace.helper.common.ApiException
import com.pelvaro.workspace.helper.common.ApiResponse
import com.pelvaro.workspace.helper.common.DiscoveryErrorCode
import com.pelvaro.workspace.helper.common.ErrorType
import com.pelvaro.workspace.helper.common.ILogger
import com.pelvaro.workspace.helper.model.DiscoveryDocumentParams
import com.pelvaro.workspace.helper.model.DiscoveryDocumentResult
import com.pelvaro.workspace.helper.model.DiscoveryService
import com.pelvaro.workspace.helper.model.IDiscoveryDataSource
import com.pelvaro.workspace.helper.model.IHttpClientProvider

import io.reactivex.Observable

import java.io.IOException

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.koin.core.inject

internal class NetworkDiscoveryDataSource :
    WHKoinComponent, IDiscoveryDataSource {

    private val logger: ILogger by inject()
    private val tag = "NetworkDiscoveryDataSource"
    private val httpClientProvider: IHttpClientProvider by inject()
    /**
     * Response header read by fetchUrlHeader and copied into storeFrontInstance by
     * fetchDiscoveryDocument.
     */
    private val instanceIdHeader = "X-StoreFront-InstanceId"

    override fun getUrlHeader(url: String): Observable<String> {
        logger.info(tag, "Starting getting header flow")
        return fetchUrlHeader(httpClientProvider.httpClient, url)
    }

    /**
     * Emits one result holding the parsed discovery document, the DiscoveryService it came from
     * and the instance-id header, or the error from whichever fetch failed first.
     */
    override fun getUrl(discoveryDocumentParams: DiscoveryDocumentParams): Observable<DiscoveryDocumentResult> {
        logger.info(tag, "Starting Discovery flow")
        val client = httpClientProvider.httpClient
        // With fetchAccount set, the given URL points at an account record whose parsed
        // DiscoveryService supplies the document URL. Otherwise the given URL is itself the
        // document URL, wrapped in a bare DiscoveryService so both branches feed the same flatMap.
        val observable = if (discoveryDocumentParams.fetchAccount) {
            fetchAccountRecords(client, discoveryDocumentParams.url)
        } else {
            Observable.just(
                DiscoveryDocumentResult(
                    DiscoveryService(url = discoveryDocumentParams.url)
                )
            )
        }
        // Runs only after the first stage emits, and an error in the account stage skips it
        // entirely. The service is passed along because fetchDiscoveryDocument builds a fresh
        // DiscoveryDocumentResult, and this keeps the service in the final result.
        return observable
            .flatMap { fetchDiscoveryDocument(client, it.discoveryService.url, it.discoveryService) }
    }

    /**
     * Emits the single header value and completes. It fails with HEADER_NOT_FOUND when the header
     * is absent and with HEADER_RESPONSE_ERROR on an I/O failure. The status code is not checked,
     * so a 500 response carrying the header still succeeds.
     */
    fun fetchUrlHeader(
        client: OkHttpClient,
        url: String
    ): Observable<String> {
        logger.debug(tag, "Getting url header")
        // The call uses execute(), so it blocks whatever thread subscribes; choosing a scheduler
        // is left to the caller.
        return Observable.create { emitter ->
            var response: Response? = null
            try {
                val request = Request.Builder()
                    .url(url)
                    .build()
                response = client.newCall(request).execute()
                if (response != null) {
                    // OkHttp matches header names case-insensitively and returns the last value
                    // when the header repeats.
                    val instanceIdHeaderValue = response.headers()[instanceIdHeader]
                    if (instanceIdHeaderValue != null) {
                        emitter.onNext(instanceIdHeaderValue)
                        emitter.onComplete()
                    } else {
                        // tryOnError delivers the error only if the subscriber has not disposed,
                        // rather than passing an undeliverable error to RxJava's global handler.
                        emitter.tryOnError(
                            ApiException(
                                errorCode = DiscoveryErrorCode.HEADER_NOT_FOUND
                            )
                        )
                    }
                } else {
                    logger.info(tag, "Empty response from server.")
                    emitter.tryOnError(
                        ApiException(
                            errorCode = DiscoveryErrorCode.HEADER_RESPONSE_ERROR
                        )
                    )
                }
            } catch (e: IOException) {
                logger.info(tag, "IOException while getting url header: ${e.message}")
                emitter.tryOnError(
                    ApiException(
                        cause = e,
                        errorCode = DiscoveryErrorCode.HEADER_RESPONSE_ERROR
                    )
                )
            } finally {
                // The body is never read here, so closing the response is what releases its
                // connection.
                response?.close()
            }
        }
    }

    /**
     * Fetches and parses the discovery document at url, and every failure uses
     * DISCOVERY_DOC_NOT_FOUND. A non-2xx or null response gives SERVER_ERROR with the status,
     * body, message and headers. A 2xx whose body does not parse into a valid document gives
     * XML_PARSING_ERROR with the raw body. An IOException from the call or from reading the body
     * gives an error with the exception as its cause.
     */
    fun fetchDiscoveryDocument(
        client: OkHttpClient,
        url: String,
        discoveryService: DiscoveryService?
    ): Observable<DiscoveryDocumentResult> {
        logger.debug(tag, "Getting discovery document")
        return Observable.create { emitter ->
            var response: Response? = null
            // Collects an IOException from either the call or the body read, so both are reported
            // by the single block after the branches.
            var error: IOException? = null

            try {
                try {
                    val request = Request.Builder()
                        .url(url)
                        .build()

                    logger.debug(tag, "Making request for discovery document")
                    response = client.newCall(request).execute()
                } catch (e: IOException) {
                    error = e
                }

                if (error == null) {
                    try {
                        // isSuccessful covers codes 200 through 299. A 404 lands here and becomes
                        // an ApiResponse with code 404; the 0 fallback applies only when response
                        // is null.
                        if (response == null || !response.isSuccessful) {
                            logger.info(tag, "error while getting discovery doc: ${response?.message()}")
                            emitter.tryOnError(
                                ApiException(
                                    response = ApiResponse(
                                        response?.code() ?: 0,
                                        response?.body()?.string(),
                                        response?.message(),
                                        responseHeaders = response?.headers()?.toMultimap(),
                                        errorType = ErrorType.SERVER_ERROR
                                    ), errorCode = DiscoveryErrorCode.DISCOVERY_DOC_NOT_FOUND
                                )
                            )
                        } else {
                            // The body can be read only once, so it is kept in data and reused as
                            // the error payload if parsing fails.
                            val data = response?.body()?.string()
                            val headers = response?.headers()
                            val document = DiscoveryDocumentParser(data ?: "").parse()
                            val result = DiscoveryDocumentResult()
                            if (document.isValid()) {
                                logger.debug(tag, "getting discovery doc success")
                                result.ctxStoreDiscoveryDocument = document
                                // A null service leaves whatever default DiscoveryDocumentResult()
                                // sets.
                                if (discoveryService != null) {
                                    result.discoveryService = discoveryService
                                }
                                // Taken from the same response, so callers get the instance id
                                // without a separate getUrlHeader request.
                                result.storeFrontInstance = headers?.get(instanceIdHeader)
                                emitter.onNext(result)
                                emitter.onComplete()
                            } else {
                                logger.info(tag, "getting discovery doc, doc is invalid")
                                emitter.tryOnError(
                                    ApiException(
                                        response = ApiResponse(
                                            response?.code() ?: 0,
                                            data,
                                            response?.message(),
                                            responseHeaders = response?.headers()?.toMultimap(),
                                            errorType = ErrorType.XML_PARSING_ERROR
                                        ), errorCode = DiscoveryErrorCode.DISCOVERY_DOC_NOT_FOUND
                                    )
                                )
                            }
                        }
                    } catch (e: IOException) {
                        error = e
                    }
                }

                error?.let {
                    logger.info(tag, "IOException while getting discovery doc: ${it.message}")
                    emitter.tryOnError(
                        ApiException(
                            cause = it,
                            errorCode = DiscoveryErrorCode.DISCOVERY_DOC_NOT_FOUND
                        )
                    )
                }
            } finally {
                // Runs after every branch, including after the emitter has already signalled, so
                // each subscription closes its response.
                response?.close()
            }
        }
    }

    /**
     * Loads an account record and emits it as the discoveryService of an otherwise empty result,
     * which getUrl then uses for the document URL. Failure handling mirrors
     * fetchDiscoveryDocument, with ACCOUNT_RECORD_NOT_FOUND as the error code.
     */
    fun fetchAccountRecords(
        client: OkHttpClient,
        url: String
    ): Observable<DiscoveryDocumentResult> {
        logger.debug(tag, "getting account records")

        return Observable.create { emitter ->
            var response: Response? = null

            // Building the request can throw IllegalArgumentException for a malformed URL. That
            // exception is not caught here, and Observable.create passes it to the subscriber as
            // an error.
            val request = Request.Builder()
                .url(url)
                .build()
            var error: IOException? = null
            try {
                try {
                    response = client.newCall(request).execute()
                } catch (e: IOException) {
                    error = e
                }

                if (error == null) {
                    try {
                        logger.debug(tag, "making network request for account records")
                        if (response == null || !response.isSuccessful) {
                            logger.info(tag, "error while getting account records: ${response?.message()}")
                            emitter.tryOnError(
                                ApiException(
                                    response = ApiResponse(
                                        response?.code() ?: 0,
                                        response?.body()?.string(),
                                        response?.message(),
                                        responseHeaders = response?.headers()?.toMultimap(),
                                        errorType = ErrorType.SERVER_ERROR
                                    ), errorCode = DiscoveryErrorCode.ACCOUNT_RECORD_NOT_FOUND
                                )
                            )
                        } else {
                            val data = response?.body()?.string()
                            val accountRecord = AccountRecordParser(data ?: "").parse()
                            if (accountRecord.isValid()) {
                                logger.debug(tag, "getting account records success")
                                val result = DiscoveryDocumentResult()
                                // The url of this record is what the flatMap in getUrl requests
                                // next.
                                result.discoveryService = accountRecord
                                emitter.onNext(result)
                                emitter.onComplete()
                            } else {
                                logger.info(tag, "getting account records, record is invalid: ${response.message()}")
                                emitter.tryOnError(
                                    ApiException(
                                        response = ApiResponse(
                                            response?.code() ?: 0,
                                            data,
                                            response?.message(),
                                            responseHeaders = response?.headers()?.toMultimap(),
                                            errorType = ErrorType.XML_PARSING_ERROR
                                        ), errorCode = DiscoveryErrorCode.ACCOUNT_RECORD_NOT_FOUND
                                    )
                                )
                            }
                        }
                    } catch (e: IOException) {
                        error = e
                    }
                }

                // Reports an IOException from the call or the body read with the exception as its
                // cause and no ApiResponse.
                error?.let {
                    logger.info(tag, "IOException while getting account records: ${it.message}")
                    emitter.tryOnError(
                        ApiException(
                            cause = it,
                            errorCode = DiscoveryErrorCode.ACCOUNT_RECORD_NOT_FOUND
                        )
                    )
                }
            } finally {
                response?.close()
            }
        }
    }
}
