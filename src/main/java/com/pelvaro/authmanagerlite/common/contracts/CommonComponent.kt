package com.pelvaro.authmanagerlite.common.contracts

import android.app.job.JobInfo

/**
 * Schedules the auth manager's jobs; returns the JobScheduler result code.
 */
interface CommonComponent {
    fun scheduleJob(job: JobInfo): Int
}
