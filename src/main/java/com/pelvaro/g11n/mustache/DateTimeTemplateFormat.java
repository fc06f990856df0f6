/*
 * Formats a date string as a localized date and time. The zone is UTC under the no-time-zone
 * option and the context zone otherwise. The user's date and time patterns, when preferences
 * exist, go with the parsed date to GSDate.getUPSDateTimeString.
 */
package com.pelvaro.g11n.mustache;

import com.pelvaro.g11n.common.G11nUserPreferences;
import com.pelvaro.g11n.localeandculture.GSDate;

import java.text.FieldPosition;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeTemplateFormat extends TemplateFormat
{

	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos)
	{
		TimeZone tz = hasNoTimeZoneOption() ? getUTCTimeZone() : getTimeZone();
		G11nUserPreferences upsData = getUpsData();
		String dateFormatPattern = upsData != null ? upsData.getDateFormat() : null;
		String timeFormatPattern = upsData != null ? upsData.getTimeFormat() : null;
		try
		{
			Date date = parseDateString((String) obj, tz);

			// If the string can't be parsed, nothing is appended.
			if (date == null)
				return toAppendTo;

			String upsDateTimeString = GSDate.getUPSDateTimeString(date, getLocale(), tz, dateFormatPattern, timeFormatPattern);
			// The text and the buffer are handed to convertEuropeanTimeSuffix with the language
			// tag, and whatever buffer it returns is returned as is.
			return convertEuropeanTimeSuffix(getLanguageTag(), upsDateTimeString, toAppendTo);
		}
		catch (Exception ex)
		{
			// no-op
		}

		return toAppendTo;
	}
}
