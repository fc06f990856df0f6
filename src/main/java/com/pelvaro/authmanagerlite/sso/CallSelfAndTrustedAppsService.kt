/*
 * Base job service that carries one string through JobScheduler and processes it in the
 * background. The companion schedules a job whose extras hold the string under "Data", using the
 * operation as the job id. When the system starts the job, onStartJob reads the string back.
 * runJob then calls onJobStart, and on the IO scheduler it calls hasPendingData, processData and
 * completeData in that order. On success the job finishes without a retry. On error it finishes
 * and asks JobScheduler to reschedule it under the linear backoff.
 */
package com.pelvaro.authmanagerlite.sso

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import draleVel.android.app.job.JobService
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import io.reactivex.Completable
import io.reactivex.Scheduler
import io.reactivex.observers.DisposableCompletableObserver
import org.koin.core.inject
import org.koin.core.qualifier.named

abstract class CallSelfAndTrustedAppsService: JobService(), AMLKoinComponent {

    companion object DataJobScheduler: AMLKoinComponent {
        internal val context: Context by inject()
        internal val logger: ILogger by inject()

        /**
         * The operation becomes the JobInfo id, so scheduling the same operation again replaces
         * the pending job that has that id. The returned value is JobScheduler's schedule result.
         */
        fun scheduleJob(data: String, operation: Int, jobClassName: String): Int {
            val extras = PersistableBundle().apply {
                putString("Data", data)
            }
            val serviceComponent = ComponentName(context, jobClassName)
            val jobBuilder = JobInfo.Builder(operation, serviceComponent).apply {
                setBackoffCriteria(30000L, JobInfo.BACKOFF_POLICY_LINEAR)
                setExtras(extras)
                // A zero override deadline lets the job run at once, even if the network
                // constraint is not yet met.
                setOverrideDeadline(0L)
                setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            }
            val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            val result = jobScheduler.schedule(jobBuilder.build())
            logger.logInfo("CallSelfAndTrustedAppsService", "!@ scheduled data service ? $result")
            return result
        }
    }

    private val scheduler: Scheduler by inject(named("schedulerIO"))

    /**
     * onJobStart runs synchronously on the thread that calls onStartJob, before any work is handed
     * to the scheduler.
     */
    private fun runJob(parameters: JobParameters?, data: String) {
        onJobStart(data)
        Completable.create {
            // When nothing is pending, the job completes without processing. completeData runs
            // only if processData returns normally, and an exception from any hook reaches
            // onError.
            if (hasPendingData(data)) {
                processData(data)
                completeData(data)
            }
            it.onComplete()
        }.subscribeOn(scheduler).subscribe(object: DisposableCompletableObserver() {
            override fun onComplete() {
                logger.logInfo("CallSelfAndTrustedAppsService","!@ action complete...")
                jobFinished(parameters, false)
            }

            override fun onError(e: Throwable) {
                logger.logWarning("CallSelfAndTrustedAppsService","!@ action failed... $e")
                // Passing true requests a retry under the 30-second linear backoff set in
                // scheduleJob.
                jobFinished(parameters, true)
            }
        })
    }

    abstract fun onJobStart(data: String)

    abstract fun hasPendingData(data: String): Boolean
    abstract fun completeData(data: String)
    abstract fun processData(data: String)

    /**
     * Returning true keeps the job alive until jobFinished is called. Missing or empty data
     * returns false and runs no hook.
     */
    override fun onStartJob(params: JobParameters?): Boolean {
        val extras = params?.extras
        val data = extras?.getString("Data")
        var result = false
        if (data.isNullOrEmpty()) {
            logger.logWarning("CallSelfAndTrustedAppsService", "!@ data empty...")
        } else {
            runJob(params, data)
            result = true
        }
        return result
    }

    /**
     * Returning true asks the system to reschedule the job if it is stopped before it finishes.
     */
    override fun onStopJob(params: JobParameters?): Boolean {
        return true
    }
}
