package com.pelvaro.browser;

import com.pelvaro.mdx.dex.StubProvider;

/**
 * A provider with no data. MobileBrowserApplication.restartApp disables this component, which
 * makes the system stop the app's process; resetApp sets it back to its manifest state on the
 * next start.
 */
public class AppQuitProvider extends StubProvider {
}
