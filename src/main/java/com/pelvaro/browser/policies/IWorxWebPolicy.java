/*
 * Declares the getters that each policy source implements, together with the policy names those
 * sources look up.
 */
package com.pelvaro.browser.policies;

import com.pelvaro.mdx.sdk.AccountInfo;

/**
 * The browser's managed-app policies, as one source (none, MDX or MDM) gives them.
 */
public interface IWorxWebPolicy
{
    /**
     * These keys are what both the MDX store and the MDM app restrictions are queried with.
     */
    String POLICY_HOME_PAGE = "WorxWebHomePage";
    String POLICY_PRELOAD_BOOKMARKS = "WorxWebPreloadBookmarks";
    String POLICY_UI_CUSTOMIZATION = "WorxWebUICustomization";
    String POLICY_URL_RESTRICTIONS = "WorxWebURLRestrictions";
    String POLICY_PASSWORD_CACHING = "WorxWebEnableWebPasswordCaching";

    /**
     * These are the ways a policy can show, hide or lock the address bar and the other controls.
     */
    enum UiCustomization
    {
        SHOW_ALL,
        HIDE_ALL,
        HIDE_ADDRESS,
        READ_ONLY_ADDRESS_BAR
    }

    AccountInfo.ACCOUNT_TYPE getAccountType();

    boolean getPasswordCachingEnable();

    UiCustomization getUICustomization();

    String getPreloadedBookmarks();

    String getHomePage();

    String getURLRestriction();
}
