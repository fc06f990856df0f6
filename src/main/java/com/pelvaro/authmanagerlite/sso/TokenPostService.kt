/*
 * Base for jobs that push token data into content providers of other packages. onStartJob reads
 * token and selection-argument arrays from the job extras. Depending on the subclass's operation,
 * it runs either insertTokens or updateTokens on the IO scheduler, and the observer ends the job,
 * asking for a retry on error. Subclasses supply the provider URI, the selection, the log tag and
 * the mapping from tokens to ContentValues.
 */
package com.pelvaro.authmanagerlite.sso

import android.app.job.JobParameters
import android.content.ContentValues
import draleVel.android.app.job.JobService
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import com.pelvaro.authmanagerlite.common.exceptions.TokenPostException
import io.reactivex.Completable
import io.reactivex.Scheduler
import io.reactivex.observers.DisposableCompletableObserver
import org.koin.core.inject
import org.koin.core.qualifier.named

internal abstract class TokenPostService: JobService(), AMLKoinComponent {

    companion object;

    /**
     * Chooses which path onStartJob takes. INSERT ignores the selection arguments.
     */
    enum class PostOperation {
        INSERT, UPDATE
    }

    protected val logger: ILogger by inject()
    protected val ssoUtils: SSOUtils by inject()
    protected val trustedAppsProvider: TrustedAppsProvider by inject()
    private val scheduler: Scheduler by inject(named("schedulerIO"))
    protected val postTokenUtils: PostTokenUtils by inject()

    abstract val contentUri: String
    abstract fun getSelection(): String
    abstract val operation: PostOperation
    abstract val logTag: String
    abstract fun toContentValues(tokens: Array<String>?): ContentValues?

    open fun insertTokens(tokens: Array<String>?): Completable = Completable.create {
        val values = toContentValues(tokens)
        if (values != null) {
            for (packageName in trustedAppsProvider.getTrustedPackages(this)) {
                logger.logInfo(
                    logTag,
                    "!@ posting to app $packageName"
                )
                ssoUtils.insertValues(packageName, contentUri, values)
            }
            it.onComplete()
        } else {
            logger.logInfo(logTag, "!@ fetched null content value from postutils ")
            // tryOnError delivers the error only while the observer is still subscribed. The error
            // leads postInsert to reschedule the job.
            it.tryOnError(TokenPostException("Fetched null content value from posttokenutils", null))
        }
    }

    /**
     * Uses the same per-package loop as insertTokens, but each provider gets an update filtered by
     * getSelection() with selectionArgs.
     */
    open fun updateTokens(tokens: Array<String>?, selectionArgs: Array<String>?): Completable = Completable.create {
        val values = toContentValues(tokens)
        if (values != null) {
            for (packageName in trustedAppsProvider.getTrustedPackages(this)) {
                logger.logInfo(logTag,"!@ posting to app $packageName")
                ssoUtils.updateValues(packageName, contentUri, values, getSelection(), selectionArgs)
            }
            it.onComplete()
        } else {
            logger.logInfo(logTag, "!@ fetched null content value from postutils ")
            it.tryOnError(TokenPostException("Fetched null content value from posttokenutils", null))
        }
    }

    override fun onStartJob(params: JobParameters?): Boolean {

        val extras = params?.extras
        // Missing extras leave both arrays null. They are passed on as they are, so
        // toContentValues decides whether null tokens count as an error.
        val tokens = extras?.getStringArray("token_key")
        val selectionArgs = extras?.getStringArray("selection_args_key")

        when (operation) {
            PostOperation.INSERT -> postInsert(params, tokens)

            PostOperation.UPDATE -> postUpdate(params, tokens, selectionArgs)
        }

        // Always true: the work goes on on the IO scheduler, and the observer calls jobFinished.
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        return true
    }

    private fun postInsert(parameters: JobParameters?, tokens: Array<String>?) {

        insertTokens(tokens).subscribeOn(scheduler).subscribe(object: DisposableCompletableObserver() {
            override fun onComplete() {
                logger.logInfo(logTag,"!@ posting token complete")
                jobFinished(parameters, false)
            }

            override fun onError(e: Throwable) {
                logger.logWarning(logTag,"!@ error posting token $e")
                jobFinished(parameters, true)
            }
        })
    }

    /**
     * Open, so a subclass can change how an update is run. postInsert is private, so the insert
     * path changes only by overriding insertTokens.
     */
    open fun postUpdate(parameters: JobParameters?, tokens: Array<String>?, selectionArgs: Array<String>?) {

        updateTokens(tokens, selectionArgs).subscribeOn(scheduler).subscribe(object: DisposableCompletableObserver() {
            override fun onComplete() {
                logger.logInfo(logTag,"!@ posting update complete")
                jobFinished(parameters, false)
            }

            override fun onError(e: Throwable) {
                logger.logWarning(logTag,"!@ error posting update $e")
                jobFinished(parameters, true)
            }
        })
    }
}
