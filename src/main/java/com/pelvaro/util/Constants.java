package com.pelvaro.util;

import com.pelvaro.browser.BuildConfig;

/**
 * Package names and actions of the companion apps the browser talks to.
 */
public final class Constants {
    public static final String PLAYSTORE_SECURE_MAIL_PACKAGE_NAME = BuildConfig.SECUREMAIL_PACKAGE_NAME;
    public static final String PLAYSTORE_SECURE_WEB_PACKAGE_NAME = BuildConfig.APPLICATION_ID;
    public static final String SECURE_MAIL_SEND_AUTOMATIC_MESSAGE_ACTION = "com.pelvaro.email.intent.action.SEND_AUTOMATIC_MESSAGE";

    private Constants() {
    }
}
