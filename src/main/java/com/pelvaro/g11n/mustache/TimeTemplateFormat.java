/*
 * Formats a time string as localized time text for a mustache template, using the language, time
 * zone and user preferences stored by setFormatterProperties, and appends it to the given buffer.
 */
package com.pelvaro.g11n.mustache;

import com.pelvaro.g11n.common.G11nUserPreferences;
import com.pelvaro.g11n.localeandculture.GSDate;

import java.text.FieldPosition;
import java.util.Date;
import java.util.TimeZone;

public class TimeTemplateFormat extends TemplateFormat {
	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		// Default to the time zone inputted by the caller
		TimeZone timeZone = this.getTimeZone();
		// With the no-timezone option, UTC replaces the configured zone for both parsing and
		// output.
		if (hasNoTimeZoneOption()) {
			timeZone = this.getUTCTimeZone();
		}

		// Get time format data from UPS users' preferences
		G11nUserPreferences upsData = null;
		String timeFormat = null;
		// Without user preferences, timeFormat stays null and is passed on as null to GSDate.
		if (getUpsData() != null) {
			upsData = getUpsData();
			timeFormat = upsData.getTimeFormat();
		}

		try {
			// A non-String obj throws ClassCastException, which is caught below; unparsable input
			// or any failure leaves the buffer unchanged.
			Date date = parseDateString((String) obj, timeZone);
			if (date == null) {
				return toAppendTo;
			}

			String timeString = GSDate.getUPSTimeString(date, getLocale(), timeZone, timeFormat);

			return convertEuropeanTimeSuffix(getLanguageTag(), timeString, toAppendTo);
		} catch (Exception e) {
			return toAppendTo;
		}
	}
}
