/*
 * Renders a template value as a boolean word. format reduces the object to true or false with
 * convertObjectToBoolean and picks a word table through getSupportedLanguage. It then chooses the
 * output by the second template option: "true-false" gives the localized True/False pair, "1-0"
 * gives the digits, and anything else, including no options, gives the Yes/No pair. The static
 * block fills the table once, and after that it is only read.
 */
package com.pelvaro.g11n.mustache;

import java.text.FieldPosition;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BooleanTemplateFormat extends TemplateFormat
{
	private static final String DEFAULT_LANGUAGE = "en";

	/**
	 * Positions in each TRANSLATIONS array. They must follow the true, false, yes, no order of the
	 * static block, or formats print the wrong word.
	 */
	private static final int FALSE_INDEX = 1;
	private static final String ONE = "1";
	private static final String YES_NO = "yes-no";
	private static final int YES_INDEX = 2;
	private static final String ONE_ZERO = "1-0";
	private static final String TRUE_FALSE = "true-false";
	private static final int TRUE_INDEX = 0;
	private static final int NO_INDEX = 3;
	private static final String ZERO = "0";

	// Translations per language: true, false, yes, no
	private static final Map<String, String[]> TRANSLATIONS = new ConcurrentHashMap<>();

	static
	{
		TRANSLATIONS.put("en", new String[] { "True", "False", "Yes", "No" });
		TRANSLATIONS.put("de", new String[] { "Wahr", "Falsch", "Ja", "Nein" });
		TRANSLATIONS.put("es", new String[] { "Verdadero", "Falso", "S\u00ed", "No" });
		TRANSLATIONS.put("fr", new String[] { "Vrai", "Faux", "Oui", "Non" });
		TRANSLATIONS.put("ja", new String[] { "\u771f", "\u507d", "\u306f\u3044", "\u3044\u3044\u3048" });
		TRANSLATIONS.put("nl", new String[] { "Waar", "Onwaar", "Ja", "Nee" });
		TRANSLATIONS.put("it", new String[] { "Vero", "Falso", "S\u00ec", "No" });
		TRANSLATIONS.put("pt-BR", new String[] { "Verdadeiro", "Falso", "Sim", "N\u00e3o" });
		TRANSLATIONS.put("zh-CN", new String[] { "\u771f", "\u5047", "\u662f", "\u5426" });
		TRANSLATIONS.put("zh-Hans", new String[] { "\u771f", "\u5047", "\u662f", "\u5426" });
		TRANSLATIONS.put("zh-Hans-CN", new String[] { "\u771f", "\u5047", "\u662f", "\u5426" });
	}

	@Override
	public StringBuffer format(final Object obj, final StringBuffer toAppendTo, final FieldPosition pos)
	{
		boolean b = convertObjectToBoolean(obj);
		String[] words = TRANSLATIONS.get(getSupportedLanguage());
		String text = null;

		switch (getSubPattern())
		{
			case TRUE_FALSE:
				text = b ? words[TRUE_INDEX] : words[FALSE_INDEX];
				break;
			case ONE_ZERO:
				text = b ? ONE : ZERO;
				break;
			default:
				text = b ? words[YES_INDEX] : words[NO_INDEX];
				break;
		}

		if (text != null)
		{
			toAppendTo.append(text);
		}

		return toAppendTo;
	}

	/**
	 * Returns the boolean representation of given object: "false" (any case), numeric zero and the empty string are
	 * false, anything else is true.
	 */
	private boolean convertObjectToBoolean(final Object obj)
	{
		// Everything is compared as trimmed text, so a null object becomes "null", fails to parse
		// and counts as true, while " 0.0 " parses to 0.0 and gives false.
		String s = String.valueOf(obj).trim();
		if (s.equalsIgnoreCase("false"))
		{
			return false;
		}
		else
		{
			try
			{
				Double d = Double.parseDouble(s);
				if (d.isNaN())
				{
					return !s.isEmpty();
				}
				else
				{
					return d.doubleValue() != 0.0;
				}
			}
			catch (NumberFormatException e)
			{
				// The empty string lands here because parseDouble rejects it, and it is the only
				// unparsable text that gives false; "NaN" parses but is also treated as non-empty,
				// hence true.
				return !s.isEmpty();
			}
		}
	}

	private String getSubPattern()
	{
		final List<String> options = getOptions();
		if (options == null)
			return YES_NO;

		int numOfOptions = options.size();

		// Check the 2nd option
		if (numOfOptions > 1)
		{
			// Only the second option sets the style. Trimming lets " 1-0" match, and any other
			// value falls through to yes-no.
			String trim = options.get(1).trim();
			if (trim.equals(TRUE_FALSE) || trim.equals(ONE_ZERO))
				return trim;
		}

		return YES_NO;
	}

	// Returns the translation key for the current language tag, falling back to the default language
	private String getSupportedLanguage()
	{
		String locale = getLanguageTag();
		if (locale == null)
			return DEFAULT_LANGUAGE;

		else if (TRANSLATIONS.containsKey(locale))
			return locale;

		else
		{
			// A tag such as "fr-CA" is not a key, so its bare language "fr" is tried before the
			// English default.
			String lang = Locale.forLanguageTag(locale).getLanguage();
			if (TRANSLATIONS.containsKey(lang))
				return lang;

			return DEFAULT_LANGUAGE;
		}

	}

}
