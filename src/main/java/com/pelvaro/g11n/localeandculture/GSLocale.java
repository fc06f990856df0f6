package com.pelvaro.g11n.localeandculture;

import android.icu.util.ULocale;
import android.os.Build;

import java.util.Locale;

/**
 * Provides information about user's default locale at a glance.
 *
 */
public final class GSLocale {

  /**
   * Retrieves the locale associated with the device.
   * @return The locale associated with the device.
   */
  public static Locale getCurrentLocaleOfDevice() {
    // Read on every call, so later locale changes are picked up.
    return Locale.getDefault();
  }

  /**
   * To obtain a locale's display name.
   * @param Locale
   *          A locale needs to obtain the display string, Eg: "de".
   * @return The display name of the locale in the default language of the device.
   */
  public static String displayName(String Locale){
    // A null code yields an empty string.
    if (Locale == null) {
      return "";
    }
    String result = "";
    // From API 24, ICU names the code in the device's display language, e.g. "de" shows as
    // "German" on an English device. Below that, the whole string becomes the Locale language, so
    // pass a bare code such as "de".
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      result = ULocale.getDisplayName(Locale, ULocale.getDefault());
    } else {
      result = new Locale(Locale).getDisplayName();
    }
    return result;
  }

  /**
   * Retrieves the current language code for the device.
   * @return The current language code for the device.
   */
  public static String currentLanguage() {
    return getCurrentLocaleOfDevice().getLanguage();
  }

  /**
   * Verifies if the first passed language code denotes the same language as the second one.
   * @param first  The first language code to be compared.
   * @param second The second language code to be compared.
   * @return True if both codes denote the same language.
   */
  public static boolean checkTwoLanguages(String first, String second) {
    // A null on either side yields false.
    if (first == null || second == null) return false;
    // Compares language subtags only, so "de" and "de-AT" match. Both sides go through Locale, so
    // an old and a new code for one language, such as "iw" and "he", also match.
    if (first.equals(second) ||
        (Locale.forLanguageTag(first).getLanguage())
            .equals((Locale.forLanguageTag(second).getLanguage()))) {
      return true;
    }
    return false;
  }

  /**
   * Verifies if the device's current language is same as the passed language code.
   *
   * @param code The language code to be checked
   * @return True if current locale is same as the passed language code.
   */
  private static boolean checkCurrentLanguage(String code) {
    return checkTwoLanguages(currentLanguage(), code);
  }

  /**
   * Verifies if the locale is German.
   * @return True if current locale is German.
   */
  public static boolean isGerman() {
    return checkCurrentLanguage("de");
  }

  /**
   * Verifies if the the locale is German.
   * @return True if the locale is German.
   */
  public static boolean isGerman(String Locale) {
    return checkTwoLanguages("de", Locale);
  }

  /**
   * Verifies if the locale is Dutch.
   * @return True if current locale is Dutch.
   */
  public static boolean isDutch() { return checkCurrentLanguage("nl"); }

  /**
   * Verifies if the the locale is Dutch.
   * @return True if the locale is Dutch.
   */
  public static boolean isDutch(String Locale) { return checkTwoLanguages("nl", Locale); }

  /**
   * Verifies if the locale is Spanish.
   * @return True if current locale is Spanish.
   */
  public static boolean isSpanish() { return checkCurrentLanguage("es"); }

  /**
   * Verifies if the the locale is Spanish.
   * @return True if the locale is Spanish.
   */
  public static boolean isSpanish(String Locale) { return checkTwoLanguages("es", Locale); }

  /**
   * Verifies if the locale is Japanese.
   * @return True if current locale is Japanese.
   */
  public static boolean isJapanese() {
    return checkCurrentLanguage("ja");
  }


  /**
   * Verifies if the locale is Korean.
   * @return True if current locale is Korean.
   */
  public static boolean isKorean() {
    return checkCurrentLanguage("ko");
  }

  /**
   * Verifies if the locale is Chinese.
   * @return True if current locale is Chinese.
   */
  public static boolean isChinese() {
    return checkCurrentLanguage("zh");
  }

  /**
   * Verifies if the locale is Hebrew.
   * @return True if current locale is Hebrew.
   */
  public static boolean isHebrew() { return checkCurrentLanguage("iw"); }

  /**
   * Verifies if the locale is Arabic.
   * @return True if current locale is Arabic.
   */
  public static boolean isArabic() { return checkCurrentLanguage("ar"); }

  /**
   * Verifies if the locale is Chinese(Simplified).
   * @return True if current locale is Chinese(Simplified).
   */
  public static boolean isSimplifiedChinese() {
    // Matches exactly "zh-CN" or any tag containing "zh-Hans", such as "zh-Hans-CN"; "zh-SG" and a
    // bare "zh" return false.
    String tag = getCurrentLocaleOfDevice().toLanguageTag();
    return tag.equals("zh-CN") || tag.contains("zh-Hans");
  }

  /**
   * Verifies if the locale is Chinese(Traditional).
   * @return True if current locale is Chinese(Traditional).
   */
  public static boolean isTraditionalChinese() {
    // Matches exactly "zh-TW" or any tag containing "zh-Hant"; "zh-HK" and "zh-MO" return false.
    String tag = getCurrentLocaleOfDevice().toLanguageTag();
    return tag.equals("zh-TW") || tag.contains("zh-Hant");
  }

  /**
   * Verify if the locale is Danish
   * @return True if current locale is Danish
   */
  public static boolean isDanish() {
    return checkCurrentLanguage("da");
  }

  /**
   * Verify if the locale is Russian
   * @return True if current locale is Russian
   */
  public static boolean isRussian() {
    return checkCurrentLanguage("ru");
  }

  /**
   * Verifies if the locale is Turkish
   * @return True if current locale is Turkish
   */
  public static boolean isTurkish() {
    return checkCurrentLanguage("tr");
  }

  /**
   * Verifies if the locale is a CJK locale.
   * @return True if current locale is CJK(Chinese, Japanese, Korean).
   */
  public static boolean isCJK() {
    // Decided by language alone, so any Chinese region or script counts.
    return isJapanese() || isKorean() || isChinese();
  }

  /**
   * Verifies if the the arrangement should be last name first
   * @return True if last is first
   */
  public static boolean isLastNameFirst() {
    return isCJK();
  }

  /**
   * Retrieves the current country code for the device.
   * @return The current country code for the device.
   */
  public static String currentCountryCode(){
    // Empty when the locale has no region.
    String result = getCurrentLocaleOfDevice().getCountry();
    return result;
  }

  /**
   * Get the iso code of language from the given locale.
   * @param locale of which the language is about to be
   * @return The iso code of the language.
   */
  public static String getLanguageByLocale(Locale locale) {
    // A null locale gives an empty string.
    if (locale == null) {
      return "";
    }
    return locale.getLanguage();
  }

  /**
   * Verifies if the the phone number should fall back to use "/" as number separator
   * @return True if slash is fallback separator
   */
  public static boolean slashPhoneNumberSeparator() {
    // The region is compared case-sensitively against these upper-case codes; a locale without a
    // region never matches.
    final String[] fallbackCountryArray = {"AT", "BE", "CO", "DZ", "HR", "HU", "IE", "IQ", "KH", "MM", "NG", "NP", "PE", "SE", "SI", "SY", "TM"};
    String current = currentCountryCode();
    for (int i = 0;i < fallbackCountryArray.length;i++) {
      if (current.equals(fallbackCountryArray[i])) {
        return true;
      }
    }
    return false;
  }

}
