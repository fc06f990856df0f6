/*
 * Test helper that runs jobs the auth manager scheduled. pending looks a job up in the
 * JobScheduler of the Context held in the auth manager's Koin root scope. run creates the job's
 * JobService through Robolectric and calls onStartJob with reflectively built JobParameters
 * carrying the job's id and extras. It then polls the service's shadow until jobFinished is
 * reported, failing after the deadline.
 */
package com.pelvaro.authmanagerlite;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.os.PersistableBundle;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowJobService;

import java.lang.reflect.Constructor;

/** Runs a job the code scheduled, as the JobScheduler would: its service gets onStartJob with the job's extras. */
final class Jobs {
    private Jobs() {}

    static JobInfo pending(int jobId) {
        // the auth manager schedules with the context it was started with
        Context context = AMLKoinProvider.INSTANCE.getKoin().getRootScope().get(kotlin.jvm.JvmClassMappingKt.getKotlinClass(Context.class), null, null);
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Null when no job with this id is pending.
        return scheduler.getPendingJob(jobId);
    }

    /** Starts the pending job's service and waits (up to 20 s) until it calls jobFinished. */
    @SuppressWarnings("unchecked")
    static void run(JobInfo job) throws Exception {
        // The service class is loaded from the component name stored in the JobInfo.
        Class<? extends JobService> type = (Class<? extends JobService>) Class.forName(job.getService().getClassName());
        JobService service = Robolectric.setupService(type);
        service.onStartJob(parameters(job.getId(), job.getExtras()));
        ShadowJobService shadow = Shadows.shadowOf(service);
        // Polls every 20 ms until the job finishes or 20 s have passed: at most about 20000 / 20 =
        // 1000 checks.
        long end = System.currentTimeMillis() + 20_000;
        while (!shadow.getIsJobFinished() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Checked again after the loop, so a timeout becomes an AssertionError that names the job
        // id.
        if (!shadow.getIsJobFinished()) {
            throw new AssertionError("job " + job.getId() + " did not finish");
        }
    }

    /** JobParameters has no public constructor: fill the platform's by parameter type. */
    private static JobParameters parameters(int jobId, PersistableBundle extras) throws Exception {
        // Picks the constructor with the most parameters; on a tie the first one found is kept.
        Constructor<?> constructor = JobParameters.class.getDeclaredConstructors()[0];
        for (Constructor<?> candidate : JobParameters.class.getDeclaredConstructors()) {
            if (candidate.getParameterCount() > constructor.getParameterCount()) {
                constructor = candidate;
            }
        }
        Class<?>[] types = constructor.getParameterTypes();
        Object[] args = new Object[types.length];
        boolean idSet = false;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == int.class) {
                // The first int parameter gets the job id and any later int gets 0.
                args[i] = idSet ? 0 : jobId;
                idSet = true;
            } else if (types[i] == boolean.class) {
                // Booleans get false, longs get 0 and the PersistableBundle gets the job's extras;
                // parameters of any other type stay null.
                args[i] = false;
            } else if (types[i] == PersistableBundle.class) {
                args[i] = extras;
            } else if (types[i] == long.class) {
                args[i] = 0L;
            }
        }
        // Needed because the chosen constructor is not public.
        constructor.setAccessible(true);
        return (JobParameters) constructor.newInstance(args);
    }
}
