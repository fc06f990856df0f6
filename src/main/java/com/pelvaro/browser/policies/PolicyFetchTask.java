/*
 * Runs PolicyManager.getPolicy and the home-page lookup on a background thread and bundles both
 * into a PolicyFetchResult. It then passes them to the callback on the UI thread, unless the task
 * was cancelled.
 */
package com.pelvaro.browser.policies;

import android.content.Context;
import android.os.AsyncTask;

import com.pelvaro.browser.homepage.HomePageInfo;
import com.pelvaro.browser.homepage.HomePageProviderHelper;

public class PolicyFetchTask extends AsyncTask<Context, Void, PolicyFetchResult>
{
    public interface IPolicyFetchCallback
    {
        void onPolicyFetched(IWorxWebPolicy policy, HomePageInfo info);
    }

    private IPolicyFetchCallback m_callback;

    public PolicyFetchTask(IPolicyFetchCallback callback)
    {
        m_callback = callback;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    @Override
    protected PolicyFetchResult doInBackground(Context... contexts)
    {
        // Only the first context is used. execute must be given at least one, or this indexing
        // throws.
        Context ctx = contexts[0];

        IWorxWebPolicy policy = null;
        policy = (PolicyManager.getInstance()).getPolicy(ctx);

        HomePageInfo homePageInfo = HomePageProviderHelper.getHomePage(citrix.android.content.Context.getContentResolver(ctx));

        return new PolicyFetchResult(policy, homePageInfo);
    }

    @Override
    protected void onPostExecute(PolicyFetchResult policyFetchResult)
    {
        // Skipping the callback after cancel keeps a cancelled caller from receiving results.
        if(!this.isCancelled())
            m_callback.onPolicyFetched(policyFetchResult.getPolicy(), policyFetchResult.getHomePageInfo());
    }
}
