package com.pelvaro.browser;

public final class BuildConfig {

  public BuildConfig() {
  }

  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelvaro.browser.droid";
  public static final String MDX_VERSION = "Release_25.1.0-+";
  public static final String VIEWCERTIFICATE_VERSION = "Release_25.1.0-+";
  public static final String WORXMEDIA_VERSION = "Release_25.1.0-+";
  public static final String SECUREAPPSCOMMON_VERSION = "Release_25.1.0-+";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "playstore";
  public static final String SECUREMAIL_PACKAGE_NAME = "com.pelvaro.mail.droid";
  public static final boolean IS_PLAYSTORE_APP = true;
  public static final boolean IS_PURE_MAM_SDK_APP = false;
  public static final boolean IS_BAIDU_STORE = false;
  public static final boolean IS_AUTOMATION = false;
  public static final boolean IS_PRODUCTION_BUILD = true;
  public static final int VERSION_CODE = 29010390;
  public static final String VERSION_NAME = "25.3.0-2";
}
