/*
 * Queues background jobs that carry token data to the trusted-apps services. Each method does the
 * same steps: it has TokenContentMapper flatten its input into string arrays, puts them in a
 * PersistableBundle under "token_key" (and optionally "selection_args_key"), and builds a JobInfo
 * aimed at one service class. It then submits the job through CommonComponent.scheduleJob and logs
 * the result. The services must unpack the arrays in the same index order that the mapper writes
 * them.
 */
package com.pelvaro.authmanagerlite.sso

import android.app.job.JobInfo
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.authcode.OidcDbDataParams
import com.pelvaro.authmanagerlite.common.contracts.CommonComponent
import com.pelvaro.authmanagerlite.common.contracts.Logger
import com.pelvaro.authmanagerlite.data.model.AuthChallenge
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.TokenType
import org.koin.core.inject

class TrustedAppsTokenScheduler : AMLKoinComponent {
    private val logTag = "SaveTokenToTrustedAppsHelper"
    private val context by inject<Context>()
    private val logger by inject<Logger>()
    private val jobScheduler by inject<CommonComponent>()
    private val postTokenUtils by inject<TokenContentMapper>()
    /**
     * This value is never reassigned here, so every job gets an override deadline of 0 ms.
     */
    private var deadlineMillis = 0L

    fun scheduleCopyOAuthToken(oidcDbParam: OidcDbDataParams) {

        val bundle = PersistableBundle()
        bundle.putStringArray("token_key",
            postTokenUtils.oidcParamToArray(oidcDbParam))

        val componentName = ComponentName(context, CopyOAuthToTrustedAppsService::class.java)
        // Job id 2 is distinct from the ids 4 and 1 used by the other two jobs here. With the
        // linear backoff policy, retries wait 30 s, then 60 s, then 90 s, and so on.
        val jobInfoBuilder = JobInfo.Builder(2, componentName)
                .setBackoffCriteria(30000, JobInfo.BACKOFF_POLICY_LINEAR)
                .setExtras(bundle)
                .setOverrideDeadline(deadlineMillis)

        // The result of scheduleJob is only logged. A job that fails to schedule is not retried
        // here.
        val added = jobScheduler.scheduleJob(jobInfoBuilder.build())
        logger.logInfo(logTag, "!@ scheduled token service ? $added")
    }

    fun scheduleUpdateActiveStore(url: String) {
        val bundle = PersistableBundle()
        bundle.putStringArray("token_key", postTokenUtils.defaultActiveFlags())
        // The URL goes into the selection arguments, so the receiving service can use it to select
        // the rows that get the active flag.
        bundle.putStringArray("selection_args_key", postTokenUtils.urlToArray(url))

        val componentName = ComponentName(context, UpdateActiveStoreToTrustedAppsService::class.java)
        val jobInfoBuilder = JobInfo.Builder(4, componentName)
                .setBackoffCriteria(30000, JobInfo.BACKOFF_POLICY_LINEAR)
                .setExtras(bundle)
                .setOverrideDeadline(deadlineMillis)

        val added = jobScheduler.scheduleJob(jobInfoBuilder.build())
        logger.logInfo(logTag, "!@ scheduled token service ? $added")
    }

    // DS Auth
    fun scheduleCopyDSAuth(userId: String,
                           authChallenge: AuthChallenge,
                           storeUrl: String,
                           oldAuthChallenge: AuthChallenge?,
                           requestTokenResponse: RequestTokenResponse) {
        val bundle = PersistableBundle()
        // DS Auth tokens copied this way are always tagged TokenType.PRIMARY.
        bundle.putStringArray("token_key", postTokenUtils.buildDsAuthArray(userId, authChallenge, oldAuthChallenge,
                requestTokenResponse, TokenType.PRIMARY, storeUrl))
        val componentName = ComponentName(context, CopyDSAuthToTrustedAppsService::class.java)
        val jobInfoBuilder = JobInfo.Builder(1, componentName)
                .setBackoffCriteria(30000, JobInfo.BACKOFF_POLICY_LINEAR)
                .setExtras(bundle)
                .setOverrideDeadline(deadlineMillis)
        val added = jobScheduler.scheduleJob(jobInfoBuilder.build())
        logger.logInfo(logTag, "!@ scheduled dsauth service ? $added")
    }


}
