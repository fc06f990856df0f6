package com.pelvaro.secureappscommon;

/**
 * The ids of the bindable variables and properties of this module's bindings (what the data
 * binding compiler generates): 0 for all properties.
 */
public class BR {
    public static final int _all = 0;
    public static final int ratingViewModel = 1;
}
