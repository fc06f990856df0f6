package com.pelvaro.g11n.localeandculture;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class presents different date and time formats (long/medium/short/full)
 * in current locale or in a specified one.
 *
 */
public class GSDate {

  /**
   * Returns the full date string with current locale.
   *
   * @param date A date
   * @return The date string.
   */
  public static String getFullDateString(Date date) {
    // A null date yields an empty string. The default locale and time zone are read on each call,
    // and a new DateFormat is built per call because DateFormat instances are not thread-safe.
    if (date == null) return "";
    DateFormat format = DateFormat.getDateInstance(DateFormat.FULL);
    return format.format(date);
  }

  /**
   * Returns the long date string with current locale.
   *
   * @param date A date
   * @return The date string.
   */
  public static String getLongDateString(Date date) {
    if (date == null) return "";
    DateFormat format = DateFormat.getDateInstance(DateFormat.LONG);
    return format.format(date);
  }

  /**
   * Returns the medium date string with current locale.
   *
   * @param date A date
   * @return The date string.
   */
  public static String getMediumDateString(Date date) {
    if (date == null) return "";
    DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
    return format.format(date);
  }

  /**
   * Returns the short date string with current locale.
   *
   * @param date A date
   * @return The date string.
   */
  public static String getShortDateString(Date date) {
    if (date == null) return "";
    DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);
    return format.format(date);
  }

  /**
   * Returns the short date string with specified locale.
   *
   * @param date   A date
   * @param locale The specified locale
   * @return The date string.
   */
  public static String getShortDateString(Date date, Locale locale, TimeZone timeZone) {
    // The date must not be null here; unlike the single-argument overloads, there is no guard.
    DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT, locale);
    format.setTimeZone(timeZone);
    return format.format(date);
  }

  /**
   * @param date          The date to format.
   * @param locale        The specified locale
   * @param timeZone      The timezone associated with the date
   * @param dateFormatSDK The pattern in which the date is formatted, UPS property
   * @return The formatted date string.
   */
  public static String getUPSDateString(Date date, Locale locale, TimeZone timeZone, String dateFormatSDK) {
    DateFormat format;

    // Check if date format is null before creating dateformatter
    if (dateFormatSDK != null && !dateFormatSDK.trim().isEmpty()) {
      // A non-blank pattern is used as-is, without trimming. If SimpleDateFormat rejects it, for
      // example for an unknown pattern letter, the locale's SHORT date style is used instead.
      try {
        format = new SimpleDateFormat(dateFormatSDK, locale);
      } catch (NullPointerException npe) {
        format = DateFormat.getDateInstance(DateFormat.SHORT, locale);
      } catch (IllegalArgumentException iae) {
        format = DateFormat.getDateInstance(DateFormat.SHORT, locale);
      }
    } else {
      // Null, empty or whitespace-only patterns fall back to the SHORT date style.
      format = DateFormat.getDateInstance(DateFormat.SHORT, locale);
    }
    // The time zone is applied after either branch, so custom patterns and fallbacks convert the
    // same way.
    format.setTimeZone(timeZone);
    return format.format(date);
  }

  /**
   * Returns the short date string with specified locale and timezone.
   *
   * @param date       A date instance
   * @param localeName The locale name specified in a string
   * @param zoneName   The timezone name specified in a string
   * @return The date string.
   */
  public static String getShortDateString(Date date, String localeName, String zoneName) {
    // localeName is a BCP 47 tag with hyphens, such as "de-DE". TimeZone.getTimeZone returns GMT
    // for an unknown zoneName instead of failing.
    return getShortDateString(date, Locale.forLanguageTag(localeName), TimeZone.getTimeZone(zoneName));
  }

  /**
   * Returns the full Time string with current locale.
   *
   * @param date A date
   * @return The time string.
   */
  public static String getFullTimeString(Date date) {
    if (date == null) return "";
    DateFormat format = DateFormat.getTimeInstance(DateFormat.FULL);
    return format.format(date);
  }

  /**
   * Returns the long Time string with current locale.
   *
   * @param date A date
   * @return The time string.
   */
  public static String getLongTimeString(Date date) {
    if (date == null) return "";
    DateFormat format = DateFormat.getTimeInstance(DateFormat.LONG);
    return format.format(date);
  }

  /**
   * Returns the medium Time string with current locale.
   *
   * @param date A date
   * @return The time string.
   */
  public static String getMediumTimeString(Date date) {
    if (date == null) return "";
    DateFormat format = DateFormat.getTimeInstance(DateFormat.MEDIUM);
    return format.format(date);
  }

  /**
   * Returns the short Time string with current locale.
   *
   * @param date A date
   * @return The time string.
   */
  public static String getShortTimeString(Date date) {
    if (date == null) return "";
    DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT);
    return format.format(date);
  }

  /**
   * Returns the short Time string with specified locale.
   *
   * @param date   A date
   * @param locale The specified locale
   * @return The time string.
   */
  public static String getShortTimeString(Date date, Locale locale, TimeZone timeZone) {
    DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
    format.setTimeZone(timeZone);
    return format.format(date);
  }

  /**
   * @param date        The date to format.
   * @param locale      The specified locale.
   * @param timeZone    The timezone associated with the date
   * @param timeFormSDK The pattern in which the time is formatted, UPS property.
   * @return The formatted time string.
   */
  public static String getUPSTimeString(Date date, Locale locale, TimeZone timeZone, String timeFormSDK) {
    DateFormat format;

    // Check if time format is null before we create the dateformatter
    if (timeFormSDK != null && !timeFormSDK.trim().isEmpty()) {
      try {
        // Same fallback rules as getUPSDateString, using the SHORT time style.
        format = new SimpleDateFormat(timeFormSDK, locale);
      } catch (NullPointerException npe) {
        format = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
      } catch (IllegalArgumentException iae) {
        format = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
      }
    } else {
      format = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
    }
    format.setTimeZone(timeZone);
    return format.format(date);
  }


  /**
   * Returns the short Time string with specified locale and timezone.
   *
   * @param date       A date instance
   * @param localeName The locale name specified in a string
   * @param zoneName   The timezone name specified in a string
   * @return The time string.
   */
  public static String getShortTimeString(Date date, String localeName, String zoneName) {
    // Same parsing rules as the string overload of getShortDateString.
    return getShortTimeString(date, Locale.forLanguageTag(localeName), TimeZone.getTimeZone(zoneName));
  }

  /**
   * Returns the full Date and Time string with current locale.
   *
   * @param date A date
   * @return The date time string.
   */
  public static String getFullDateTimeString(Date date) {
    // There is no null guard here, unlike the date-only and time-only overloads; the date must be
    // non-null.
    DateFormat format = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
    return format.format(date);
  }

  /**
   * Returns the long Date and Time string with current locale.
   *
   * @param date A date
   * @return The date time string.
   */
  public static String getLongDateTimeString(Date date) {
    DateFormat format = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
    return format.format(date);
  }

  /**
   * Returns the medium Date and Time string with current locale.
   *
   * @param date A date
   * @return The date time string.
   */
  public static String getMediumDateTimeString(Date date) {
    DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
    return format.format(date);
  }

  /**
   * Returns the short Date and Time string with current locale.
   *
   * @param date A date
   * @return The date time string.
   */
  public static String getShortDateTimeString(Date date) {
    DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    return format.format(date);
  }

  /**
   * Returns the short Date and Time string with specified locale.
   *
   * @param date   A date
   * @param locale The specified locale
   * @return The date time string.
   */
  public static String getShortDateTimeString(Date date, Locale locale, TimeZone timeZone) {
    // Both date and time use the SHORT style of the given locale.
    DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
    format.setTimeZone(timeZone);
    return format.format(date);
  }

  /**
   * Returns the short Date and Time string with specified locale and timezone.
   *
   * @param date       A date instance
   * @param localeName The locale name specified in a string
   * @param zoneName   The timezone name specified in a string
   * @return The date time string.
   */
  public static String getShortDateTimeString(Date date, String localeName, String zoneName) {
    return getShortDateTimeString(date, Locale.forLanguageTag(localeName), TimeZone.getTimeZone(zoneName));
  }

  /**
   * @param date          The date to format.
   * @param timeZone      The timezone associated with the date
   * @param dateFormatSDK The pattern in which the date is formatted, UPS property.
   * @param timeFormatSDK The pattern in which the time is formatted, UPS property.
   * @return The formatted date-time string.
   */
  public static String getUPSDateTimeString(Date date, Locale locale, TimeZone timeZone, String dateFormatSDK, String timeFormatSDK) {
    DateFormat format;
    // Check if date format is null before dateformatter is created
    if (dateFormatSDK != null && !dateFormatSDK.trim().isEmpty() && timeFormatSDK != null && !timeFormatSDK.trim().isEmpty()) {
      try {
        format = new SimpleDateFormat(dateFormatSDK + " " + timeFormatSDK, locale);
      } catch (NullPointerException npe) {
        format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
      } catch (IllegalArgumentException iae) {
        format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
      }
    } else {
      format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
    }
    format.setTimeZone(timeZone);
    return format.format(date);
  }

}
