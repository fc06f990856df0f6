/*
 * Formats a date string as a localized date. The zone is UTC when the no-time-zone option is set
 * and the context zone otherwise. The string is parsed in that zone, and the result goes with the
 * locale and the user's date pattern to GSDate.getUPSDateString.
 */
package com.pelvaro.g11n.mustache;

import com.pelvaro.g11n.common.G11nUserPreferences;
import com.pelvaro.g11n.localeandculture.GSDate;

import java.text.FieldPosition;
import java.util.Date;
import java.util.TimeZone;

public class DateTemplateFormat extends TemplateFormat
{

	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos)
	{
		TimeZone tz = hasNoTimeZoneOption() ? getUTCTimeZone() : getTimeZone();
		G11nUserPreferences upsData = getUpsData();
		String dateFormatPattern = upsData != null ? upsData.getDateFormat() : null;

		try
		{
			// A non-String object raises ClassCastException, which the catch swallows, leaving the
			// buffer unchanged.
			Date date = parseDateString((String) obj, tz);
			// If the string can't be parsed, nothing is appended.
			if (date == null)
				return toAppendTo;

			String upsDateString = GSDate.getUPSDateString(date, getLocale(), tz, dateFormatPattern);
			if (upsDateString != null)
			{
				toAppendTo.append(upsDateString);
			}
		}
		catch (Exception ex)
		{
		}

		return toAppendTo;
	}
}
