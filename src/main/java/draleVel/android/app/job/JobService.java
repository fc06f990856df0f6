package draleVel.android.app.job;

/**
 * The wrapper's JobService: its subclasses implement the plain onStartJob/onStopJob.
 */
public abstract class JobService extends android.app.job.JobService {
}
