/*
 * Pairs the policy source and the home page found by one fetch, both fixed in the constructor.
 * Either may be null if the fetch passed null, since nothing is checked.
 */
package com.pelvaro.browser.policies;

import com.pelvaro.browser.homepage.HomePageInfo;

/**
 * What PolicyFetchTask found: the policies and the home page.
 */
public class PolicyFetchResult
{
    private final IWorxWebPolicy mPolicy;
    private final HomePageInfo mHomePageInfo;

    public PolicyFetchResult(IWorxWebPolicy policy, HomePageInfo homePageInfo)
    {
        mPolicy = policy;
        mHomePageInfo = homePageInfo;
    }

    public IWorxWebPolicy getPolicy()
    {
        return mPolicy;
    }

    public HomePageInfo getHomePageInfo()
    {
        return mHomePageInfo;
    }
}
