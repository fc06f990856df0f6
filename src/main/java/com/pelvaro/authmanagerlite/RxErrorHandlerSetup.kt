/*
 * Installs a process-wide RxJava error handler that logs each error RxJava cannot deliver and then
 * acts on its type. I/O, interrupt and unrecognised errors are only logged and dropped.
 * Null-pointer, illegal-argument and illegal-state errors are passed to the current thread's
 * uncaught exception handler. Nothing takes effect until setErrorHandler is called.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.common.contracts.Logger2
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.functions.Consumer
import io.reactivex.plugins.RxJavaPlugins
import java.io.IOException
import org.koin.core.inject

// Installs the global RxJava error handler.
internal object RxErrorHandlerSetup: AMLKoinComponent {
    private val logger: Logger2 by inject()

    fun setErrorHandler() {
        RxJavaPlugins.setErrorHandler(RxErrorHandler)
    }

    private object RxErrorHandler: Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            var throwableHandled = throwable

            if (throwableHandled is UndeliverableException) {
                // As UndeliverableException is a wrapper, get the cause of it to get the "real" exception
                logger.logWarning("RxJavaErrorHandler", "Undeliverable exception received " + throwableHandled.message)
                // The checks below test the unwrapped cause. For example, an
                // UndeliverableException wrapping an IOException is logged twice, first here and
                // then as an IOException, and is then dropped.
                throwableHandled = throwableHandled.cause!!
            }

            if (throwableHandled is IOException) {
                logger.logWarning("RxJavaErrorHandler", "IOException received "+ throwableHandled.message)

                // Returning drops the error, so nothing else sees it.
                return
            } else if (throwableHandled is InterruptedException) {
                logger.logWarning("RxJavaErrorHandler", "InterruptedException received "+ throwableHandled.message)

                return
            } else if ((throwableHandled is NullPointerException) || (throwableHandled is IllegalArgumentException)) {
                // passed on to the current thread's uncaught exception handler
                logger.logWarning("RxJavaErrorHandler", "NullPointerException or IllegalArgumentException received "+ throwableHandled.message)

                // Unlike the logged-only branches, this error is not swallowed; the thread's
                // handler decides what happens next.
                Thread.currentThread().uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), throwableHandled)
            } else if (throwableHandled is IllegalStateException) {
                // passed on to the current thread's uncaught exception handler
                logger.logWarning("RxJavaErrorHandler", "IllegalStateException received "+ throwableHandled.message)

                Thread.currentThread().uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), throwableHandled)
            } else {
                // Any other type, including an Error, is only logged.
                logger.logWarning("RxJavaErrorHandler", "Undeliverable exception received, not sure what to do "+ throwableHandled.message)

                return
            }
        }
    }
}
