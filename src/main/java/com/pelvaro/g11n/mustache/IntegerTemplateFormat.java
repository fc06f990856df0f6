/*
 * Formats a value as a localized integer. If toNumber yields null, nothing is appended. Otherwise
 * GSNumberFormat.numberWithIntegerStyle receives the locale and user preferences, and a null
 * output also leaves the buffer unchanged.
 */
package com.pelvaro.g11n.mustache;

import com.pelvaro.g11n.localeandculture.GSNumberFormat;

import java.text.FieldPosition;
import java.util.Locale;

public class IntegerTemplateFormat extends TemplateFormat {
    @Override
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
        final Locale locale = getLocale();
        final Number number = toNumber(obj);

        if (number == null)
            return toAppendTo;

        String formattedString = GSNumberFormat.numberWithIntegerStyle(number, locale, getUpsData());

        if (formattedString != null) {
            toAppendTo.append(formattedString);
        }

        return toAppendTo;
    }
}
