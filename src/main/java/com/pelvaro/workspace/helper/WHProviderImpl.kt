package com.pelvaro.workspace.helper

import android.os.Looper
import android.os.NetworkOnMainThreadException
import com.pelvaro.workspace.helper.common.ApiException
import com.pelvaro.workspace.helper.common.DiscoveryErrorCode
import com.pelvaro.workspace.helper.common.ILogger
import com.pelvaro.workspace.helper.common.ObservableUseCase
import com.pelvaro.workspace.helper.model.CtxStoreAuthType
import com.pelvaro.workspace.helper.model.CtxStoreAuthTypeCallback
import com.pelvaro.workspace.helper.model.CtxStoreDiscoveryDocumentCallback
import com.pelvaro.workspace.helper.model.DiscoveryDocumentParams
import com.pelvaro.workspace.helper.model.DiscoveryDocumentResult
import com.pelvaro.workspace.helper.model.IWHProvider
import com.pelvaro.workspace.helper.model.Result
import io.reactivex.observers.DisposableObserver
import org.koin.core.inject
import org.koin.core.qualifier.named

internal class WHProviderImpl : IWHProvider, WHKoinComponent {

    /**
     * Logger used by this provider.
     */
    private val logger: ILogger by inject()

    private val tag = "WHProvider"

    /**
     * Any non-blank header value maps to CIPDSAUTH. Null, empty or whitespace-only values map to
     * UNDEFINED, so "3.0" gives CIPDSAUTH and "  " gives UNDEFINED.
     */
    private fun toAuthType(version: String?): CtxStoreAuthType {
        return if (version == null || version.isBlank()) {
            CtxStoreAuthType.UNDEFINED
        } else {
            CtxStoreAuthType.CIPDSAUTH
        }
    }

    override fun authenticationTypeForStoreAsync(url: String, ctxStoreAuthTypeCallback: CtxStoreAuthTypeCallback) {
        // Looked up from the root scope on every call rather than injected once.
        val uriHeaderUseCase: ObservableUseCase<String, String> = getKoin().rootScope.get(named("urlHeaderUseCaseName"))

        uriHeaderUseCase.execute(url,
                object: DisposableObserver<String>() {
                    override fun onComplete() {
                        logger.info(tag, "Auth type successfully completed. ")
                    }

                    // The callback fires for every emitted value, so an observable that emits
                    // several times calls back several times.
                    override fun onNext(t: String) {
                        logger.info(tag, "Auth type successfully fetched. ")
                        val authType = toAuthType(t)
                        ctxStoreAuthTypeCallback.onAuthTypeFetched(Result.Success(authType))
                    }

                    // A failure is still reported as Success with UNDEFINED, so this callback
                    // never receives an error result.
                    override fun onError(e: Throwable) {
                        logger.info(tag, "Unable to fetch auth type.")
                        ctxStoreAuthTypeCallback.onAuthTypeFetched(Result.Success(CtxStoreAuthType.UNDEFINED))
                    }
                })
    }

    @Throws(NetworkOnMainThreadException::class)
    override fun authenticationTypeForStoreSync(url: String): Result.Success<CtxStoreAuthType> {
        // Checked before any lookup, so main-thread callers fail fast instead of blocking the UI
        // thread on network I/O.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            logger.error(tag, "!@ Calling sync API on main thread")
            throw NetworkOnMainThreadException()
        }

        val uriHeaderUseCase: ObservableUseCase<String, String> = getKoin().rootScope.get(named("urlHeaderUseCaseName"))
        // blockingLast waits for completion and takes the final value; completing without any
        // emission throws NoSuchElementException.
        val version = uriHeaderUseCase.buildObservable(url).blockingLast()
        return Result.Success(toAuthType(version))
    }

    override fun doStoreDiscoveryForStoreURL(url: String, ctxStoreDiscoveryCallback: CtxStoreDiscoveryDocumentCallback) {

        val discoveryUseCase: ObservableUseCase<DiscoveryDocumentParams, DiscoveryDocumentResult> =
                getKoin().rootScope.get(named("discoveryUseCaseName"))
        // The store's account records are always read first for this entry point.
        val discoveryParams = DiscoveryDocumentParams(url, fetchAccount = true)
        discoveryUseCase.execute(discoveryParams,
                object: DisposableObserver<DiscoveryDocumentResult>() {
                    override fun onComplete() {
                        logger.info(tag, "discovery use case completed")
                    }

                    override fun onNext(t: DiscoveryDocumentResult) {
                                // callback with doc
                        (t.ctxStoreDiscoveryDocument!!).let {
                            ctxStoreDiscoveryCallback.onDiscoveryDocumentFetched(Result.Success(it))
                            // Logged only after the callback returns.
                            logger.info(tag, "doc successfully fetched ")
                        }
                    }

                    override fun onError(e: Throwable) {
                        logger.info(tag, "Discovery Use case failed:" +  e.message)
                        // Stays UNKNOWN_ERROR unless the failure is an ApiException carrying its
                        // own type.
                        var errorCode: DiscoveryErrorCode = DiscoveryErrorCode.UNKNOWN_ERROR
                        if(e is ApiException) {
                            errorCode = e.errorCode
                        }
                        ctxStoreDiscoveryCallback.onDiscoveryDocumentFetched(Result.Failure(ApiException(e, errorCode = errorCode)))
                    }
                })
    }
}
