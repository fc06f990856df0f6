/*
 * Shared base for the mustache formatters, built on java.text.Format. setFormatterProperties must
 * run first: it stores the options list and reads "language", "timeZone" and "upsData" from the
 * map, and subclasses read those values back through package getters while formatting. The helpers
 * parse date strings into a Date, turn numeric strings into Numbers, and rewrite Spanish, Dutch
 * and German day-period markers to AM and PM before appending a time to the output buffer.
 */
package com.pelvaro.g11n.mustache;

import android.os.Build;

import com.pelvaro.g11n.common.G11nUserPreferences;
import com.pelvaro.g11n.localeandculture.GSLocale;

import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public abstract class TemplateFormat extends Format {
	private List<String> options;
	private String languageTag;
	private Locale locale;
	private TimeZone timeZone;
	private G11nUserPreferences upsData;

	private void setOptions(List<String> options) {
		this.options = options;
	}

	private void setLanguageTag(String language) {
		this.languageTag = language;
	}

	private void setLocale(String language) {
		this.locale = Locale.forLanguageTag(language);
	}

	private void setTimeZone(String timeZoneString) {
		this.timeZone = TimeZone.getTimeZone(timeZoneString);
	}

	private void setUpsData(G11nUserPreferences upsData) {
		this.upsData = upsData;
	}

	/**
	 * The map values are cast directly, so a non-String language or time zone, or another type
	 * under upsData, throws ClassCastException; an unknown time zone ID yields GMT from
	 * TimeZone.getTimeZone.
	 */
	void setFormatterProperties(List<String> options, HashMap<String, Object> map) {
		setOptions(options);
		setLanguageTag((String) map.get("language"));
		setLocale((String) map.get("language"));
		setTimeZone((String) map.get("timeZone"));
		setUpsData((G11nUserPreferences) map.get("upsData"));
	}

	List<String> getOptions() {
		return this.options;
	}

	String getLanguageTag() {
		return this.languageTag;
	}

	public Locale getLocale() {
		return this.locale;
	}

	TimeZone getTimeZone() {
		return this.timeZone;
	}

	G11nUserPreferences getUpsData() {
		return this.upsData;
	}

	/**
	 * Numbers pass through unchanged and strings are parsed as Double, so "12" yields 12.0; an
	 * unparsable string, any other type and null all yield null rather than an exception.
	 */
	static Number toNumber(Object firstValue) throws NumberFormatException {
		Number firstNumber = null;
		if (firstValue instanceof Number)
			firstNumber = (Number) firstValue;
		else if (firstValue instanceof String) {
			try {
				firstNumber = Double.parseDouble((String) firstValue);
			} catch (NumberFormatException e) {
				return null;

			}
		}
		return firstNumber;
	}

	/**
	 * Parsing is not supported: this always returns null and leaves pos untouched.
	 */
	@Override
	public Object parseObject (String source, ParsePosition pos) {
		return null;
	}

	/**
	 * sourceSuffix is the local AM marker and targetSuffix the PM marker; the AM check runs first
	 * and at most one of them is replaced, so "9:05 vorm." becomes "9:05 AM".
	 */
	String convertTimeSuffix(String sourceSuffix, String targetSuffix, String timeString) {
		if (timeString == null) {
			return null;
		}

		if (sourceSuffix != null && timeString.contains(sourceSuffix)) {
			return timeString.replace(sourceSuffix, "AM");
		}

		if (targetSuffix != null && timeString.contains(targetSuffix)) {
			return timeString.replace(targetSuffix, "PM");
		}

		return timeString;
	}

	String convertSpanishTimeSuffix(String timeString) {
		// Above API level Q the markers are matched with a non-breaking space, otherwise with a
		// plain space; text spaced the other way passes through unchanged.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
			return convertTimeSuffix("a.\u00a0m.", "p.\u00a0m.", timeString);
		} else {
			return convertTimeSuffix("a. m.", "p. m.", timeString);
		}
	}

	String convertDutchTimeSuffix(String timeString) {
		return convertTimeSuffix("a.m.", "p.m.", timeString);
	}

	String convertGermanTimeSuffix(String timeString) {
		return convertTimeSuffix("vorm.", "nachm.", timeString);
	}

	/**
	 * Languages other than Spanish, Dutch and German are appended as they are; a null buffer or
	 * time string appends nothing and returns the buffer as given.
	 */
	StringBuffer convertEuropeanTimeSuffix(String languageTag, String timeString, StringBuffer toAppendTo) {
		if (toAppendTo != null && timeString != null) {
			if (GSLocale.isSpanish(languageTag)) {
				timeString = convertSpanishTimeSuffix(timeString);
			} else if (GSLocale.isDutch(languageTag)) {
				timeString = convertDutchTimeSuffix(timeString);
			} else if (GSLocale.isGerman(languageTag)) {
				timeString = convertGermanTimeSuffix(timeString);
			}

			if (timeString != null) {
				toAppendTo.append(timeString);
			}
		}
		return toAppendTo;
	}

	/**
	 * The stream path needs API level N; the loop gives the same answer on older levels.
	 */
	public boolean hasNoTimeZoneOption() {
		if (options != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				return options.stream().anyMatch(item -> "no-timezone".equals(item));
			} else {
				for (int i = 0; i < options.size(); i++) {
					if ("no-timezone".equals(options.get(i))) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public TimeZone getUTCTimeZone() {
		return TimeZone.getTimeZone("UTC");
	}

	/**
	 * The pattern is chosen from the trimmed text: date only, time only as "H:m:s", or otherwise a
	 * date-time with an offset such as +02:00 or Z, which overrides timeZone. Locale.US fixes the
	 * digit and field parsing, and any parse failure yields null.
	 */
	public Date parseDateString(String dateString, TimeZone timeZone) {
		if(dateString == null || dateString.trim().isEmpty()) {
			return null;
		}

		try {
			SimpleDateFormat dateFormat;
			if (dateString.trim().matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
				dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			} else if (dateString.trim().matches("\\d{1,2}:\\d{1,2}:\\d{1,2}")) {
				dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
			} else {
				dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
			}
			dateFormat.setTimeZone(timeZone);
			return dateFormat.parse(dateString);
		} catch (Exception e) {
			return null;
		}
	}
}
