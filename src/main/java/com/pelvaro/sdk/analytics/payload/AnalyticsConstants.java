/*
 * Two shared integer size constants, a small one and a large one.
 */
package com.pelvaro.sdk.analytics.payload;

public class AnalyticsConstants {
    public static final Integer SIZE_SMALL = 24;
    public static final Integer SIZE_LARGE = 36;
}
