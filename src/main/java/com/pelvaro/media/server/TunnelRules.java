package com.pelvaro.media.server;

import android.content.Context;
import android.os.Bundle;

/**
 * How requests are tunnelled, as the MDX provider reports it (HttpUtils.getInternalURLInfoBundle).
 * Run on a thread to (re)load; the bundle is null while nothing is loaded or no tunnelling is needed.
 */
public class TunnelRules implements Runnable
{
	private static TunnelRules sInstance;

	private final Context mAppContext;
	private volatile Bundle mRules;

	private TunnelRules(Context appContext)
	{
		mAppContext = appContext;
	}

	public static synchronized TunnelRules getInstance(Context appContext)
	{
		if (sInstance == null)
		{
			sInstance = new TunnelRules(appContext.getApplicationContext());
		}
		return sInstance;
	}

	@Override
	public void run()
	{
		mRules = HttpUtils.getInternalURLInfoBundle(mAppContext);
	}

	public Bundle getRules()
	{
		return mRules;
	}
}
