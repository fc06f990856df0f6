package com.pelvaro.browser.policies;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import com.pelvaro.mdx.sdk.AccountInfo;

/**
 * The policies of a device-managed (MDM) app: the app restrictions the device manager set for
 * it, under the same names as the MDX policies. Without a value, password caching stays on.
 */
public class MDMWorxWebPolicy implements IWorxWebPolicy
{
    private final Bundle mRestrictions;

    public MDMWorxWebPolicy(Context ctx)
    {
        RestrictionsManager rm = (RestrictionsManager) ctx.getSystemService(Context.RESTRICTIONS_SERVICE);
        Bundle restrictions = rm != null ? rm.getApplicationRestrictions() : null;
        mRestrictions = restrictions != null ? restrictions : new Bundle();
    }

    @Override
    public AccountInfo.ACCOUNT_TYPE getAccountType()
    {
        return AccountInfo.ACCOUNT_TYPE.MDM;
    }

    @Override
    public boolean getPasswordCachingEnable()
    {
        Object value = mRestrictions.get(POLICY_PASSWORD_CACHING);
        return value == null || Boolean.parseBoolean(String.valueOf(value));
    }

    @Override
    public UiCustomization getUICustomization()
    {
        return PolicyManager.getUICustomization(mRestrictions.getString(POLICY_UI_CUSTOMIZATION));
    }

    @Override
    public String getPreloadedBookmarks()
    {
        return mRestrictions.getString(POLICY_PRELOAD_BOOKMARKS);
    }

    @Override
    public String getHomePage()
    {
        return mRestrictions.getString(POLICY_HOME_PAGE);
    }

    @Override
    public String getURLRestriction()
    {
        return mRestrictions.getString(POLICY_URL_RESTRICTIONS);
    }
}
