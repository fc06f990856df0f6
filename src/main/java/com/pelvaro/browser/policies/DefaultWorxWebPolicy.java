package com.pelvaro.browser.policies;

import com.pelvaro.mdx.sdk.AccountInfo;

/**
 * The policies of an unmanaged app: all controls, no home page, bookmarks or restrictions, and
 * passwords cached.
 */
public class DefaultWorxWebPolicy implements IWorxWebPolicy
{
    @Override
    public AccountInfo.ACCOUNT_TYPE getAccountType()
    {
        return AccountInfo.ACCOUNT_TYPE.Unknown;
    }

    @Override
    public boolean getPasswordCachingEnable()
    {
        return true;
    }

    @Override
    public UiCustomization getUICustomization()
    {
        return UiCustomization.SHOW_ALL;
    }

    @Override
    public String getPreloadedBookmarks()
    {
        return null;
    }

    @Override
    public String getHomePage()
    {
        return null;
    }

    @Override
    public String getURLRestriction()
    {
        return null;
    }
}
