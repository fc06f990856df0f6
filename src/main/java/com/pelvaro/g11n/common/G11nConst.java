package com.pelvaro.g11n.common;

import java.util.Locale;

/**
 * Common constants used in G11n package.
 *
 */
public class G11nConst {

    /** Default locale is set to "en_US" */
    public static final Locale DEFAULT_LOCALE = Locale.US;

    /** German AM time marker */
    public static final String DE_AM = "vorm.";

    /** Dutch AM time marker */
    public static final String NL_AM = "a.m.";

    /** Dutch PM time marker */
    public static final String NL_PM = "p.m.";

    /** Spanish AM time marker for API level 29 (Q) */
    public static final String ES_AM_API_29 = "a. m.";

    /** Spanish AM time marker for API level 30 (R) */
    public static final String ES_AM_API_30 = "a.\u00A0m.";

    /** German PM time marker */
    public static final String DE_PM = "nachm.";

    /** Spanish PM time marker for API level 29 (Q) */
    public static final String ES_PM_API_29 = "p. m.";

    /** Spanish PM time marker for API level 30 (R) */
    public static final String ES_PM_API_30 = "p.\u00A0m.";
}
