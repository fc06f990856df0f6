/*
 * Base class for fetching an auth token. requestToken subscribes to the subclass's result and
 * error events on the EventBus, observed on the IO scheduler, and then starts the login. Events
 * are handed to onTokenResult, onTokenError or onWebViewError. executeCall runs a Retrofit call
 * synchronously: a 200 response goes to handleResponse, while any other code or any exception goes
 * to onFailure and then dispose. dispose drops the subscriptions, releases the latch and notifies
 * the client dependency. awaitLatch blocks until that release and then arms a new latch.
 */
package com.pelvaro.authmanagerlite.authtoken

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.IAMLClientDependency
import com.pelvaro.authmanagerlite.IAppStateHelper
import com.pelvaro.authmanagerlite.authtoken.contracts.IAuthLogin
import com.pelvaro.authmanagerlite.common.BuildUtils
import com.pelvaro.authmanagerlite.common.EventBus
import com.pelvaro.authmanagerlite.common.contracts.AuthEvent
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import com.pelvaro.authmanagerlite.common.exceptions.UnexpectedResponseCode
import com.pelvaro.authmanagerlite.data.EventConstant
import com.pelvaro.authmanagerlite.data.model.AuthType
import io.reactivex.Scheduler
import io.reactivex.disposables.CompositeDisposable
import org.koin.core.inject
import org.koin.core.qualifier.named
import retrofit2.Call
import retrofit2.Response
import java.util.concurrent.CountDownLatch

abstract class TokenNetworkDataSourceBase : AMLKoinComponent {

    private val tag = "TokenNetworkDataSourceBase"

    private val logger: ILogger by inject()

    private val buildUtils: BuildUtils by inject()

    private val appStateHelper: IAppStateHelper by inject()

    /**
     * This is a var because subscribeToResults replaces it once disposed; a disposed
     * CompositeDisposable would dispose anything later added to it.
     */
    private var disposables = CompositeDisposable()

    private val authLogin: IAuthLogin by inject()

    protected val amlClientDependency: IAMLClientDependency by inject(named("amlClientDependencyWrapper"))

    /**
     * Volatile so a latch replaced in awaitLatch on one thread is seen by dispose running on
     * another.
     */
    @Volatile
    private var latch = CountDownLatch(1)

    protected val scheduler: Scheduler by inject(named("schedulerIO"))

    private fun processResponse(response: Response<String>, isStoreCheck: Boolean) {
        val code = response.code()
        logger.logInfo(tag, "!@ processResponse response code ${response.code()}")
        // Only 200 is treated as success; a 204 or 302, for example, reaches onFailure as
        // UnexpectedResponseCode.
        if (code == 200) {
            handleResponse(response, isStoreCheck)
        } else {
            onFailure(UnexpectedResponseCode(response.code()))
            logger.logWarning(tag, "Unexpected response code from server ${response.code()}")
            // Disposing here ends the event subscriptions and releases any thread waiting in
            // awaitLatch.
            dispose()
        }
    }

    private fun subscribeToResults() {
        if (disposables.isDisposed) {
            disposables = CompositeDisposable()
        }
        disposables.add(
            EventBus.eventsOfType(getResultClass())
                .observeOn(scheduler)
                .subscribe({ onTokenResult(it.payload()) }, { onWebViewError(it) })
        )
        disposables.add(
            EventBus.eventsOfType(getErrorClass())
                .observeOn(scheduler)
                .subscribe({ onTokenError(it.payload()) }, { onWebViewError(it) })
        )
    }

    protected abstract fun onTokenResult(token: String)

    protected abstract fun onTokenError(error: Throwable)

    protected fun executeCall(call: Call<String>, isStoreCheck: Boolean) {
        try {
            // Blocks the calling thread. Exceptions thrown by handleResponse inside
            // processResponse are also caught below.
            val response = call.execute()
            processResponse(response, isStoreCheck)
        } catch (e: Exception) {
            logger.logWarning(tag, "!@ exception in execute $e")
            onFailure(e)
            dispose()
        }
    }

    protected abstract fun handleResponse(response: Response<String>, isStoreCheck: Boolean)

    protected fun requestToken(storeUrl: String) {
        // Subscribing before starting the login means a result published while onTokenReceived
        // runs can still reach this class.
        subscribeToResults()
        // The first argument comes from the subclass's getStoreUrl, while the third is the
        // caller's storeUrl.
        authLogin.onTokenReceived(getStoreUrl(), getSessionToken(), storeUrl)
    }

    protected abstract fun onWebViewError(error: Throwable)

    protected abstract fun getResultClass(): Class<out AuthEvent<String>>

    protected abstract fun onFailure(error: Throwable)

    protected abstract fun getErrorClass(): Class<out AuthEvent<Throwable>>

    protected abstract fun getSessionToken(): AuthType

    protected abstract fun getStoreUrl(): String

    // true unless running on Android Q or later while the app is in the background
    protected fun isNotAndroidQOrLaterInBackground(): Boolean {
        val androidQOrLater = buildUtils.isAndroidQOrLater()
        val isAppInBackground = appStateHelper.isAppInBackground()
        logger.logInfo(tag, "!@ androidqorlater $androidQOrLater appinbackground $isAppInBackground")
        // On Android Q or later with the app in the background this returns false; on an older
        // release in the background it returns true.
        return (!androidQOrLater || !isAppInBackground)
    }

    protected fun dispose() {
        disposables.dispose()
        // Counting down a latch already at zero has no effect, so repeated dispose calls do not
        // fail here.
        latch.countDown()
        amlClientDependency.onEvent(EventConstant.CONTROL_SWITCH_AUTHTO_SSP)
    }

    protected fun awaitLatch() {
        // Returns once dispose() has been called for the current request, even if that happened
        // before this call; a fresh latch is then set for the next request. If dispose() is never
        // called, the caller waits indefinitely.
        latch.await()
        latch = CountDownLatch(1)
    }
}
