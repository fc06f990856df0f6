/*
 * Reads every policy from a new MDXPolicy once, in the constructor, and afterwards only returns
 * the stored values. A policy change is seen only by a new instance. The UI customization string
 * is mapped to its enum through PolicyManager at that point, so callers never handle the raw
 * string.
 */
package com.pelvaro.browser.policies;

import android.content.Context;

import com.pelvaro.mdx.sdk.AccountInfo;
import com.pelvaro.mdx.sdk.MDXPolicy;

/**
 * The policies of an MDX-managed app, read from the MDX policy store when constructed.
 */
public class MDXWorxWebPolicy implements IWorxWebPolicy
{
    private final boolean mPasswordCaching;
    private final UiCustomization mUiCustomization;
    private final String mPreloadedBookmarks;
    private final String mHomePage;
    private final String mUrlRestriction;

    public MDXWorxWebPolicy(Context ctx)
    {
        MDXPolicy policy = new MDXPolicy(ctx);
        mPasswordCaching = policy.getBoolean(POLICY_PASSWORD_CACHING);
        // Mapping happens once here, so each later getUICustomization call returns the already
        // mapped value.
        mUiCustomization = PolicyManager.getUICustomization(policy.getString(POLICY_UI_CUSTOMIZATION));
        mPreloadedBookmarks = policy.getString(POLICY_PRELOAD_BOOKMARKS);
        mHomePage = policy.getString(POLICY_HOME_PAGE);
        mUrlRestriction = policy.getString(POLICY_URL_RESTRICTIONS);
    }

    @Override
    public AccountInfo.ACCOUNT_TYPE getAccountType()
    {
        // The account type is fixed as MDX and is not read from the store.
        return AccountInfo.ACCOUNT_TYPE.MDX;
    }

    @Override
    public boolean getPasswordCachingEnable()
    {
        return mPasswordCaching;
    }

    @Override
    public UiCustomization getUICustomization()
    {
        return mUiCustomization;
    }

    @Override
    public String getPreloadedBookmarks()
    {
        return mPreloadedBookmarks;
    }

    @Override
    public String getHomePage()
    {
        return mHomePage;
    }

    @Override
    public String getURLRestriction()
    {
        return mUrlRestriction;
    }
}
