package com.pelvaro.g11n.localeandculture;

import com.pelvaro.g11n.common.G11nConst;
import com.pelvaro.g11n.common.G11nUserPreferences;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * <p>
 * The class responsible for number formatting.
 *
 * Provides APIs for converting different kind of numbers into string representations.
 * </p>
 *
 */
public class GSNumberFormat {

    // Initial capacity of the format buffers.
    private static final int BUFFER_LEN = 50;

    /**
     * ArithmeticException comes from RoundingMode.UNNECESSARY when the value needs rounding. The
     * retry switches the passed format to HALF_EVEN; callers pass a fresh instance from
     * getInstance, so the change does not leak.
     */
    private static String gsNumberFormat(NumberFormat numberformat, double number) {
        if (numberformat == null) {
            return "";
        }

        String formattedNumber;
        try {
            formattedNumber = numberformat.format(number);
        } catch (ArithmeticException e) {
            // The rounding mode could not round the number.
            // Here we change the rounding mode and continue the progress.
            numberformat.setRoundingMode(RoundingMode.HALF_EVEN);
            formattedNumber = numberformat.format(number);
        }
        return formattedNumber;
    }

    private static String gsNumberFormat(NumberFormat numberformat, long number) {
        if (numberformat == null) {
            return "";
        }

        String formattedNumber;
        try {
            formattedNumber = numberformat.format(number);
        } catch (ArithmeticException e) {
            // The rounding mode could not round the number.
            // Here we change the rounding mode and continue the progress.
            numberformat.setRoundingMode(RoundingMode.HALF_EVEN);
            formattedNumber = numberformat.format(number);
        }
        return formattedNumber;
    }

    private static String gsNumberFormat(NumberFormat numberformat, Number number) {
        if (numberformat == null || number == null) {
            return "";
        }

        // 50 is only the initial capacity; the buffer grows for longer output. The FieldPosition
        // is required by the format call, and its result is not read.
        final StringBuffer stringBuffer = new StringBuffer(BUFFER_LEN);
        FieldPosition position = new FieldPosition(NumberFormat.INTEGER_FIELD);

        CharSequence formattedCS;
        try {
            formattedCS = numberformat.format(number, stringBuffer,
                    position);
            return formattedCS.toString();
        } catch (ArithmeticException e) {
            // The rounding mode could not round the number.
            // Here we change the rounding mode and continue the progress.
            numberformat.setRoundingMode(RoundingMode.HALF_EVEN);
            return numberformat.format(number);
        } catch (IllegalArgumentException iae) {
            return "";
        }

    }

    /**
     * Converts a double value into a number with a decimal style using the
     * current locale setting with a default precision of three(3) decimals
     *
     * @param number
     *          The double number to be formatted.
     * @return The number represented in a string.
     */

    public static String numberWithDecimalStyle(double number) {
        // The default instance keeps up to three fraction digits with HALF_EVEN rounding, e.g.
        // 1234.56789 in en-US gives "1,234.568".
        return gsNumberFormat(NumberFormat.getInstance(), number);
    }

    /**
     * Converts a long value into a decimal style number using the current
     * locale setting with a default precision of three(3) decimals
     *
     * @param number
     *          The long number tobe formatted.
     * @return The number represented in a string.
     */
    public static String numberWithDecimalStyle(long number) {
        return gsNumberFormat(NumberFormat.getInstance(), number);
    }

    public static String numberWithDecimalStyle(Number number) {
        return gsNumberFormat(NumberFormat.getInstance(), number);
    }

    /**
     * Converts a number to a decimal style number using
     * the given precision with the given locale settings
     *
     * @param number The number to be formatted.
     * @param digitsCount Precision required by the number
     * @param locale The locale to be used for formatting the number
     * @return A string representation of the given number
     */
    public static String numberWithDecimalStyle(Number number, int digitsCount, Locale locale) {
        // Returns null, not an empty string, for a null number, a null locale or a negative digit
        // count.
        if(number == null || locale == null || digitsCount < 0)
            return null;

        final StringBuffer stringBuffer = new StringBuffer(BUFFER_LEN);
        final FieldPosition position = new FieldPosition(NumberFormat.INTEGER_FIELD);

        NumberFormat numberformat = NumberFormat.getInstance(locale);
        // Minimum and maximum fraction digits are equal, so the output always has exactly
        // digitsCount digits. For example, 2.5 with 2 in de-DE gives "2,50", and 1234.5 with 0 in
        // en-US gives "1,235".
        numberformat.setRoundingMode(RoundingMode.HALF_UP);
        numberformat.setMaximumFractionDigits(digitsCount);
        numberformat.setMinimumFractionDigits(digitsCount);
        CharSequence formattedCS = numberformat.format(number, stringBuffer,
                position);

        return formattedCS.toString();
    }

    /**
     * @param number The number to be formatted.
     * @param digitsCount Precision required by the number
     * @param locale The locale to be used for formatting the number
     * @param preferences user preferences such as decimalSeparator and ThousandSeparator
     * @return A string representation of the given number
     */
    public static String numberWithDecimalStyle(
            Number number, int digitsCount, Locale locale, G11nUserPreferences preferences) {
        // A null locale falls back to en-US. A null number reaches getUserPreferencesFormat, which
        // returns null.
        NumberFormat numberFormat = NumberFormat.getInstance((locale != null) ? locale : G11nConst.DEFAULT_LOCALE);
        numberFormat.setMaximumFractionDigits(digitsCount);
        numberFormat.setMinimumFractionDigits(digitsCount);
        return getUserPreferencesFormat(numberFormat, number, preferences);
    }

    /**
     * Converts a double value number with a currency style using the current
     * locale setting
     *
     * @param number
     *          The double number to be formatted.
     * @return The number represented in a string.
     */
    public static String numberWithCurrencyStyle(double number) {
        // The currency symbol and digits follow the default locale.
        return gsNumberFormat(NumberFormat.getCurrencyInstance(), number);
    }

    /**
     * Converts a long value number with a currency style using the current
     * locale setting
     *
     * @param number
     *          The long number to be formatted.
     * @return The number represented in a string.
     */
    public static String numberWithCurrencyStyle(long number) {
        return gsNumberFormat(NumberFormat.getCurrencyInstance(), number);
    }

    public static String numberWithCurrencyStyle(Number number) {
        return gsNumberFormat(NumberFormat.getCurrencyInstance(), number);
    }

    /**
     * Converts a double value number with a percent style using the current
     * locale setting
     *
     * @param number
     *          The double number to be formatted.
     * @return The number represented in a string.
     */
    public static String numberWithPercentStyle(double number) {
        // The percent format multiplies by 100 and keeps no fraction digits, e.g. 0.256 gives
        // "26%".
        return gsNumberFormat(NumberFormat.getPercentInstance(), number);
    }

    public static String numberWithPercentStyle(Number number, Locale locale) {
        final StringBuffer stringBuffer = new StringBuffer(BUFFER_LEN);
        FieldPosition position = new FieldPosition(NumberFormat.INTEGER_FIELD);

        NumberFormat numberformat = NumberFormat.getPercentInstance(locale);
        // HALF_UP rounds ties away from zero: 0.125 gives "13%" where the default HALF_EVEN gives
        // "12%". number and locale are not null-checked here.
        numberformat.setRoundingMode(RoundingMode.HALF_UP);
        CharSequence formattedCS = numberformat.format(number, stringBuffer,
                position);
        return formattedCS.toString();
    }

    /**
     * Converts a long value number with a percent style using the current
     * locale setting
     *
     * @param number
     *          The long number to be formatted.
     * @return The number represented in a string.
     */
    public static String numberWithPercentStyle(long number) {
        return gsNumberFormat(NumberFormat.getPercentInstance(), number);
    }

    public static String numberWithPercentStyle(Number number) {
        return gsNumberFormat(NumberFormat.getPercentInstance(), number);
    }

    /**
     * @param number The number to be formatted.
     * @param locale The locale to be used for formatting the number
     * @param userPreferences User preferences such as DecimalSeparator and ThousandSeparator
     * @return A string representation of the given number
     */
    public static String numberWithPercentStyle(
            Number number, Locale locale, G11nUserPreferences userPreferences)
    {
        return getUserPreferencesFormat(NumberFormat.getPercentInstance(locale), number, userPreferences);
    }

    /**
     * Converts a double value number into an integer value using the passed in
     * locale.
     *
     * @param number
     *          The double number to be formatted.
     * @param locale
     *          The locale to be used for formatting the number.
     * @return The number represented in a string.
     */
    public String numberWithIntegerStyle(double number, Locale locale) {
        // This overload is an instance method, unlike the others. HALF_UP makes 2.5 give "3"
        // instead of the integer format's default "2".
        StringBuffer stringBuffer = new StringBuffer(BUFFER_LEN);
        FieldPosition position = new FieldPosition(NumberFormat.INTEGER_FIELD);
        NumberFormat numberformat = NumberFormat.getIntegerInstance(locale);
        numberformat.setRoundingMode(RoundingMode.HALF_UP);

        CharSequence formattedCS = numberformat.format(number, stringBuffer, position);

        return formattedCS.toString();
    }

    /**
     * Converts a number into an integer value using the passed in
     * locale.
     *
     * @param number
     *          The number to be formatted.
     * @param locale
     *          The locale to be used for formatting the number.
     * @return The number represented in a string.
     */
    public static String numberWithIntegerStyle(Number number, Locale locale) {
        final StringBuffer stringBuffer = new StringBuffer(BUFFER_LEN);
        FieldPosition position = new FieldPosition(NumberFormat.INTEGER_FIELD);

        NumberFormat numberformat = NumberFormat.getIntegerInstance(locale);
        numberformat.setRoundingMode(RoundingMode.HALF_UP);

        CharSequence formattedCS = numberformat.format(number, stringBuffer,
                position);
        return formattedCS.toString();
    }

    /**
     * Converts a number into an integer value using the passed in
     * locale.
     *
     * @param number The number to be formatted.
     * @param locale The locale to be used for formatting the number.
     * @return The number represented in a string.
     */
    public static String numberWithIntegerStyle(
            Number number, Locale locale, G11nUserPreferences userPreferences) {
        return getUserPreferencesFormat(NumberFormat.getIntegerInstance(locale), number, userPreferences);
    }

    /**
     * Round up a number without grouping separator to a string (Pad string with zeros if necessary)
     *
     * @param number The double number to be rounded
     * @param maxFractionDigits the max quantity of the fraction digits to be retained after rounding.
     *                          If the fraction digits of the number is smaller than maxFractionDigits,
     *                          pad string with zeros to maxFractionDigits digits
     * @param locale The locale to be used for formatting the number.
     * @return The round value of the number
     */
    public static String getRoundValue(double number, int maxFractionDigits, Locale locale) {
        StringBuffer stringBuffer = new StringBuffer(BUFFER_LEN);
        FieldPosition position = new FieldPosition(NumberFormat.INTEGER_FIELD);
        NumberFormat numberformat = NumberFormat.getInstance(locale);
        CharSequence formattedCS;

        // Grouping is off and fraction digits are fixed, e.g. 1234.567 with 2 in en-US gives
        // "1234.57" and 1.5 gives "1.50"; the decimal separator still follows the locale.
        numberformat.setGroupingUsed(false);
        numberformat.setMaximumFractionDigits(maxFractionDigits);
        numberformat.setMinimumFractionDigits(maxFractionDigits);
        numberformat.setRoundingMode(RoundingMode.HALF_UP);

        formattedCS = numberformat.format(number, stringBuffer, position);

        return formattedCS.toString();
    }

    private static String getUserPreferencesFormat(NumberFormat format, Number number, G11nUserPreferences userPreferences) {
        // Returns null for a null number whatever the format and preferences.
        if (number == null) { return null; }

        String decimalSeparator = (userPreferences != null) ? userPreferences.getDecimalSeparator() :"";
        String thousandSeparator = (userPreferences != null) ? userPreferences.getThousandSeparator() : "";

        StringBuffer stringBuffer = new StringBuffer(BUFFER_LEN);
        FieldPosition position = new FieldPosition(NumberFormat.INTEGER_FIELD);
        // Null separators are treated as empty, meaning the locale's own symbol is kept.
        decimalSeparator = (decimalSeparator == null) ? "" : decimalSeparator;
        thousandSeparator = (thousandSeparator == null) ? "" : thousandSeparator;

        // Preferences apply only to DecimalFormat instances; any other NumberFormat formats with
        // its locale symbols. Example: de-DE with decimal "." and thousand "," formats 1234.5 at 2
        // digits as "1,234.50".
        if ((!decimalSeparator.equals("") || !thousandSeparator.equals(""))
                && format instanceof DecimalFormat) {

            DecimalFormat decimalFormat = (DecimalFormat) format;

            DecimalFormatSymbols decimalFormatSymbols = decimalFormat.getDecimalFormatSymbols();

            if (!thousandSeparator.equals("")) {
                // Only the first character is used, so ", " behaves like ",".
                decimalFormatSymbols.setGroupingSeparator(thousandSeparator.charAt(0));
            }

            if (!decimalSeparator.equals("")) {
                decimalFormatSymbols.setDecimalSeparator(decimalSeparator.charAt(0));
            }

            // getDecimalFormatSymbols returns a copy, so the changed symbols must be set back to
            // take effect.
            decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);

            decimalFormat.setRoundingMode(RoundingMode.HALF_UP);

            CharSequence formattedCS = decimalFormat.format(number, stringBuffer, position);
            return formattedCS.toString();
        } else {
            // HALF_UP is used whether or not the preferences apply.
            format.setRoundingMode(RoundingMode.HALF_UP);
            CharSequence formattedCS = format.format(number, stringBuffer,
                    position);
            return formattedCS.toString();
        }
    }
}
