/*
 * Periodically refreshes the LaunchDarkly features through the platform job scheduler. schedule
 * registers a periodic job that needs a network. onStartJob runs LaunchDarkly.init on an IO thread
 * and reports the end of the job on the main thread. onStopJob disposes the pending work, and all
 * subscriptions are held in one CompositeDisposable so that this can happen.
 */
package com.pelvaro.browser.launchdarkly;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import draleVel.android.app.job.JobService;

import com.pelvaro.Log;
import com.pelvaro.browser.MobileBrowserApplication;
import com.pelvaro.util.Util;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.schedulers.Schedulers;

public class LDJobService extends JobService
{
	private static final String TAG = "LDJobService";

	private static String ON_START_CALLED = "onStartJob called on LDJobService";
	private static String ON_STOP_CALLED  = "onStopJob called on LDJobService";
	private static String LD_JOB_FINISHED = "LDJobService job finished";

	private static final int JOB_ID = 0x4c44;

	/**
	 * Holds the init subscription so that onStopJob can dispose it.
	 */
	private CompositeDisposable mDisposable;

	/**
	 * Refreshes the LaunchDarkly features every LAUNCH_DARKLY_FEATURE_REFRESH_TIME while a network
	 * is up. Scheduling again replaces the job.
	 */
	public static void schedule(Context context)
	{
		JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, LDJobService.class))
				.setPeriodic(LaunchDarkly.LAUNCH_DARKLY_FEATURE_REFRESH_TIME)
				.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
				.build();
		JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		scheduler.schedule(job);
	}

	public LDJobService()
	{
		super();
		mDisposable = new CompositeDisposable();
	}

	@Override
	public boolean onStartJob(JobParameters params)
	{
		Log.i(TAG, ON_START_CALLED);
		Util.writeToCrashlytics(TAG, ON_START_CALLED,
				(MobileBrowserApplication) MobileBrowserApplication.getCurrentApplicationContext());

		initializeLaunchDarkly(params);
		// Returning true tells the scheduler that the work continues asynchronously, and the job
		// stays open until jobFinished is called.
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params)
	{
		Log.i(TAG, ON_STOP_CALLED);
		Util.writeToCrashlytics(TAG, ON_STOP_CALLED,(MobileBrowserApplication) MobileBrowserApplication.getCurrentApplicationContext());

		// A disposed observer receives neither callback, so jobFinished is never called for this
		// run; returning true asks the scheduler to reschedule the job.
		if(!mDisposable.isDisposed())
		{
			mDisposable.dispose();
		}
		return true;
	}

	// Runs the LaunchDarkly initialisation on an IO thread and then calls jobFinished
	// on the main thread, asking for a reschedule on error.
	private void initializeLaunchDarkly(final JobParameters params)
	{
		mDisposable.add(Completable.create(new CompletableOnSubscribe()
		{
			@Override
			public void subscribe(final CompletableEmitter emitter)
			{
				// In RxJava 2, an exception thrown here is caught by Completable.create and
				// delivered to onError.
				LaunchDarkly.init(getApplicationContext(), false);

				// Completing is skipped once the subscription has been disposed.
				if (!emitter.isDisposed())
				{
					emitter.onComplete();
				}
			}
		})
		.subscribeOn(Schedulers.io()) // Subscribe on a background IO scheduler
		.observeOn(AndroidSchedulers.mainThread()) // Observe the result on the main thread
		.subscribeWith(new DisposableCompletableObserver()
		{
			@Override
			public void onComplete()
			{
				Log.d(TAG,LD_JOB_FINISHED + " : OnComplete called ");
				// Passing false means the run succeeded and needs no reschedule before its next
				// periodic time.
				jobFinished(params, false);
			}

			@Override
			public void onError(Throwable e)
			{
				Log.d(TAG, LD_JOB_FINISHED + " : Error received. Re-scheduling task" + e.getLocalizedMessage());
				jobFinished(params, true);
			}
		}));
	}


}
