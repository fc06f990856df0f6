/*
 * Decides which policy implementation applies to the app and pushes its settings into the browser.
 * getPolicy starts from DefaultWorxWebPolicy and switches to an MDX or MDM policy when MDXProvider
 * reports a wrapped or managed app with account info. It then applies the home page, bookmarks,
 * URL restriction and password caching before returning the policy; PolicyFetchTask calls it from
 * a background thread. The static update methods can also be called on their own to apply a single
 * setting. A dirty flag on the singleton can be set by callers, and getPolicy clears it only when
 * account info is found.
 */
package com.pelvaro.browser.policies;

import android.content.Context;

import com.pelvaro.Log;
import com.pelvaro.browser.Cleanup;
import com.pelvaro.browser.analytics.AnalyticsHelper;
import com.pelvaro.browser.bookmark.PolicyAsyncUpdaterThread;
import com.pelvaro.browser.homepage.HomePageProviderHelper;
import com.pelvaro.mdx.sdk.AccountInfo;
import com.pelvaro.mdx.sdk.MDXProvider;
import com.pelvaro.sdk.appcore.model.MdxWorx;
import com.pelvaro.util.Util;

import java.util.Locale;

public class PolicyManager
{
    private static final String TAG = PolicyManager.class.getName();

    /**
     * The single shared instance, created under the class lock in getInstance.
     */
    private static PolicyManager mFetchPolicies;

    private boolean mbDirty = false;

    private PolicyManager()
    {
    }

    public static synchronized PolicyManager getInstance()
    {
        if (mFetchPolicies == null)
        {
            mFetchPolicies = new PolicyManager();
        }
        return mFetchPolicies;
    }

    IWorxWebPolicy getPolicy(Context ctx)
    {
        // This default is kept when the app is neither wrapped nor managed, when no account info
        // is returned, or when the account type matches no case below.
        IWorxWebPolicy mWorxWebPolicy = new DefaultWorxWebPolicy();
        // Use the MDX SDK to learn of the account type and fetch the appropriate policies
        // Fetch MDX Policies, homepage and other information
        if (MDXProvider.isThisAppWrapped(ctx) || MdxWorx.isManaged())
        {
            AccountInfo ai = MDXProvider.getAccountInfo(ctx);

            if (ai != null)
            {

                switch (ai.m_AccountType)
                {
                    // MDX and combined MDM_MDX accounts share the MDX policy; MDM alone gets the
                    // MDM policy.
                    case MDX:
                    case MDM_MDX:
                        mWorxWebPolicy = new MDXWorxWebPolicy(ctx);
                        break;
                    case MDM:
                        mWorxWebPolicy = new MDMWorxWebPolicy(ctx);
                        break;
                    default:
                        break;
                }

                // The flag is reset only on this path. If account info is missing, it keeps its
                // previous value.
                mbDirty = false;

            }
        }

        // Settings are applied for whichever policy was chosen, including the default one.
        updateHomePage(ctx, mWorxWebPolicy.getHomePage());
        // Bookmark import runs on its own thread, so it may still be in progress when getPolicy
        // returns.
        updateBookmark(ctx, mWorxWebPolicy.getPreloadedBookmarks());
        updateURLRestriction(mWorxWebPolicy.getURLRestriction(), ctx);
        updatePasswordCaching(mWorxWebPolicy.getPasswordCachingEnable(), true, ctx);

        Log.d(TAG, "HomePage: " + mWorxWebPolicy.getHomePage());
        Log.d(TAG, "URL Restriction: " + mWorxWebPolicy.getURLRestriction());
        Log.d(TAG, "PreloadedBookmarks: " + mWorxWebPolicy.getPreloadedBookmarks());
        Log.d(TAG, "UICustomization: " + mWorxWebPolicy.getUICustomization());
        Log.d(TAG, "Password Caching: " + mWorxWebPolicy.getPasswordCachingEnable());
        return mWorxWebPolicy;
    }

    private void updateHomePage(Context ctx, String homePage)
    {
        HomePageProviderHelper.updatePolicyHomePage(citrix.android.content.Context.getContentResolver(ctx), homePage);
    }

    public static void updateURLRestriction(String urlRestriction, Context ctx)
    {
        if (!UrlRestriction.parse(urlRestriction, ctx))
            Log.d(TAG, "Whitelist/blacklist parsing failed/empty");

        // Reports TRUE for any non-empty restriction string, even if parsing failed above, and
        // FALSE for null or empty.
        String isWhitelist = String.valueOf(!Util.isNullOrEmptyString(urlRestriction));
        AnalyticsHelper.sendUserProperty(ctx, "URLRestrictions", isWhitelist.toUpperCase(Locale.ENGLISH));
    }

    public static void updateBookmark(Context ctx, String preloadedBookmarks)
    {
        Thread policyThread = new PolicyAsyncUpdaterThread(ctx, preloadedBookmarks);
        policyThread.start();
    }

    /**
     * Matches case-insensitively, so "wwux_hideaddressbar" gives HIDE_ADDRESS. Null or an
     * unrecognised value yields SHOW_ALL.
     */
    public static IWorxWebPolicy.UiCustomization getUICustomization(String customization)
    {
        IWorxWebPolicy.UiCustomization uicustomization = IWorxWebPolicy.UiCustomization.SHOW_ALL;
        if (customization != null)
        {
            if ("WWUX_AllControlsVisible".equalsIgnoreCase(customization))
            {
                uicustomization = IWorxWebPolicy.UiCustomization.SHOW_ALL;
            }
            else if ("WWUX_HideAddressBar".equalsIgnoreCase(customization))
            {
                uicustomization = IWorxWebPolicy.UiCustomization.HIDE_ADDRESS;
            }
            else if ("WWUX_HideAllControls".equalsIgnoreCase(customization))
            {
                uicustomization = IWorxWebPolicy.UiCustomization.HIDE_ALL;
            }
            else if ("WWUX_ReadOnlyAddressBar".equalsIgnoreCase(customization))
            {
                uicustomization = IWorxWebPolicy.UiCustomization.READ_ONLY_ADDRESS_BAR;
            }
        }
        return uicustomization;
    }

    public void setPolicyDirty(boolean value)
    {
        mbDirty = value;
    }

    public boolean isPolicyDirty()
    {
        return mbDirty;
    }
    
    public static void updatePasswordCaching(boolean isPasswordCachingEnabled, boolean isSendUserEvent, Context ctx)
    {
        // Stored passwords are cleared only when caching is disabled; the analytics property is
        // sent either way.
        if(!isPasswordCachingEnabled)
        {
            Cleanup.clearPasswords(isSendUserEvent);
        }
        final String value = String.valueOf(isPasswordCachingEnabled).toUpperCase(Locale.ENGLISH);
        AnalyticsHelper.sendUserProperty(ctx, "WebPasswordCaching", value);
    }
}
