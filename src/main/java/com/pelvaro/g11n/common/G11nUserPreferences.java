package com.pelvaro.g11n.common;

/**
 * This class provides means to take user preferences:
 *   date format
 *   time format
 *   decimal separators
 *
 * into account when performing general g11n calls.
 */
public class G11nUserPreferences {

  /** Date format used */
  private String dateFormat;

  /** Time format used */
  private String timeFormat;

  /** Decimal separator used */
  private String decimalSeparator;

  /** Thousand separator used */
  private String thousandSeparator;

  /**
   * Returns a new instance on every call; nothing is shared or cached.
   */
  public static G11nUserPreferences getUserPreferencesInstance() {
    return new G11nUserPreferences();
  }

  /**
   * Default constructor.
   */
  public G11nUserPreferences() {
  }

  /**
   * Sets the date format.
   * @param format date format to be used.
   * @return this instance.
   */
  public G11nUserPreferences setDateFormat(String format) {
    // Each setter returns this so calls can be chained, e.g. new
    // G11nUserPreferences().setDecimalSeparator(",").setThousandSeparator(".").
    dateFormat = format;
    return this;
  }

  /**
   * Returns the date format that has been set.
   * @return the date format.
   */
  public String getDateFormat() {
    return dateFormat;
  }

  /**
   * Set the time format.
   * @param format time format to be used.
   * @return this instance.
   */
  public G11nUserPreferences setTimeFormat(String format) {
    timeFormat = format;
    return this;
  }

  /**
   * Returns the time format that has been set.
   * @return the time format.
   */
  public String getTimeFormat() {
    return timeFormat;
  }

  /**
   * Sets the decimal separator.
   * @param format decimal separator to be used.
   * @return this instance.
   */
  public G11nUserPreferences setDecimalSeparator(String format) {
    // GSNumberFormat uses only the first character of a separator; null or empty keeps the
    // locale's own symbol.
    decimalSeparator = format;
    return this;
  }

  /**
   * Returns the decimal separator that has been set.
   * @return the decimal separator.
   */
  public String getDecimalSeparator() {
    return decimalSeparator;
  }

  /**
   * Sets the thousand separator.
   * @param format thousand separator to be used.
   * @return this instance.
   */
  public G11nUserPreferences setThousandSeparator(String format) {
    // Same rule as the decimal separator: first character only, and empty keeps the locale's
    // grouping symbol.
    thousandSeparator = format;
    return this;
  }

  /**
   * Returns the thousand separator that has been set.
   * @return the thousand separator.
   */
  public String getThousandSeparator() {
    return thousandSeparator;
  }

}
