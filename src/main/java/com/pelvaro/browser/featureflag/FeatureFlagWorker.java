/*
 * Runs as a WorkManager background task that refreshes feature flags by calling
 * FeatureFlags.updateFeatureFlags with debugging off; for FedRamp customers that call only logs
 * and skips the update.
 */
package com.pelvaro.browser.featureflag;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.pelvaro.Log;
import com.pelvaro.browser.launchdarkly.FeatureFlags;

public class FeatureFlagWorker extends Worker
{
	private static final String TAG = "FeatureFlagWorker";
	public static final String WORKER_NAME = "FeatureFlagWorkerQueue";

	private Context context;

	public FeatureFlagWorker(Context context, WorkerParameters workerParams)
	{
		super(context, workerParams);
		this.context = context;
	}

	@Override
	public Result doWork()
	{
		try
		{
			Log.i(TAG, "Updating feature flags.");
			FeatureFlags.updateFeatureFlags(context, false);

			return Result.success();
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error updating feature flags", e);
			// Any exception ends this run as a failure rather than a retry, so no retry of it is
			// requested.
			return Result.failure();
		}
	}
}
