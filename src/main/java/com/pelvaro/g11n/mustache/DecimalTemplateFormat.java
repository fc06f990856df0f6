package com.pelvaro.g11n.mustache;

import com.pelvaro.g11n.localeandculture.GSNumberFormat;

import java.text.FieldPosition;
import java.util.List;

public final class DecimalTemplateFormat extends TemplateFormat
{
	/**
	 * Specifies the maximum fraction digits.
	 */
	private static final int MAX_FRACTION_DIGITS = 2;

	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos)
	{
		List<String> options = getOptions();

		// With null options nothing is appended. Size 1 means only the format name was given.
		if (options == null)
			return toAppendTo;

		String formattedString = null;
		if (options.size() <= 1)
		{
			Number number = toNumber(obj);
			// If no parameters are provided, default to two fraction digits.
			formattedString = GSNumberFormat.numberWithDecimalStyle(number, MAX_FRACTION_DIGITS, getLocale(), getUpsData());
		}
		else
		{
			String param = options.get(1);
			// Checked before the digit pattern, so "1,shorten" takes the short format with 1
			// fraction digit.
			if (param.contains("shorten"))
			{
				Number number = toNumber(obj);
				// Use short format, pass language tag and user preferences data to ShortFormat
				formattedString = new ShortFormat().shortFormat(number, getFractionDigits(param), getLanguageTag(), getUpsData());
			}
			else if (param.matches("^ *\\d+[ |\\d]*,? *"))
			{
				Number number = toNumber(obj);
				formattedString = GSNumberFormat.numberWithDecimalStyle(number, getFractionDigits(param), getLocale(), getUpsData());
			}
			else
			{
				Number number = toNumber(obj);
				// We assumed that the parameter is not the correct parameter. Default to two fraction digits.
				formattedString = GSNumberFormat.numberWithDecimalStyle(number, MAX_FRACTION_DIGITS, getLocale(), getUpsData());
			}
		}

		if (formattedString != null)
		{
			toAppendTo.append(formattedString);
		}

		return toAppendTo;
	}

	private int getFractionDigits(String param)
	{
		int digits = 2;
		if (param.toLowerCase().matches("^ *\\d+ *, *shorten *") || (param.toLowerCase().matches("^ *\\d+ *,? *")))
		{
			// Keeps only the digits, so " 3 , shorten" gives 3. A digit run too long for an int
			// throws NumberFormatException, which FormatHelper catches.
			digits = Integer.parseInt(param.replaceAll("\\D", ""));
		}
		return digits >= 0 ? digits : MAX_FRACTION_DIGITS;
	}

}
