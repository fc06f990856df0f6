/*
 * Schedules Android JobInfo jobs for the CommonComponent contract, using a Context injected
 * through Koin.
 */
package com.pelvaro.authmanagerlite.common.storage

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.Context
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.contracts.CommonComponent
import org.koin.core.inject

class AmlJobScheduler : AMLKoinComponent, CommonComponent {
  /**
   * Resolved lazily by Koin on first use in scheduleJob.
   */
  private val context by inject<Context>()

  override fun scheduleJob(job: JobInfo): Int {
    val scheduler = (citrix.android.content.Context.getSystemService(context, Context.JOB_SCHEDULER_SERVICE) as JobScheduler)
    // Passes JobScheduler's result code, RESULT_SUCCESS or RESULT_FAILURE, straight to the caller.
    return scheduler.schedule(job)
  }
}
