/*
 * Replaces each {{format ...}} tag in a template with formatted text. The overloads fill in the
 * device default locale and time zone. The four-argument format then finds tags with
 * FORMAT_PATTERN, splits each tag body into quoted strings and numbers, and passes the first
 * value, the remaining values and a context map to FormatHelper.formatString. A tag with no body,
 * fewer than two or more than four values, or stray text between values is copied unchanged.
 */
package com.pelvaro.g11n.mustache;

import android.os.Build;
import android.text.TextUtils;

import com.pelvaro.g11n.common.G11nUserPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GSMustacheService
{
    /**
     * The body is group 2, because group 1 also holds the leading whitespace. The lazy match ends
     * at the first "}}", so "{{format 'integer' 1234}}" yields the body "'integer' 1234".
     */
    private static final Pattern FORMAT_PATTERN = Pattern.compile("\\{\\{format(\\s+(?<value>.*?))?\\}\\}");
    /**
     * Group 3 is the text inside matching quotes, found by the backreference to the opening quote.
     * Group 4 is an optional minus and digits with an optional fraction. For "'decimal' -3.5" this
     * gives "decimal" and "-3.5"; "1e5" matches only "1", and the leftover "e5" later fails
     * validation.
     */
    private static final Pattern FORMAT_CONTENT_PATTERN = Pattern.compile("((?<quot>['\"\"])(?<strValue>.*?)\\k<quot>)|(?<numValue>-?\\d+(?:\\.\\d+)?)");

    public static String format(String templateString)
	{
		String locale = Locale.getDefault().toLanguageTag();
		String timezone = TimeZone.getDefault().getID();

		return format(templateString, locale, timezone, null);
	}

    public static String format(String templateString, G11nUserPreferences upsData)
	{
		String locale = Locale.getDefault().toLanguageTag();
		String timezone = TimeZone.getDefault().getID();

		return format(templateString, locale, timezone, upsData);
	}
    
    public static String format(String templateString, String locale)
	{
		String timezone = TimeZone.getDefault().getID();
		
		return format(templateString, locale, timezone, null);
	}

    public static String format(String templateString, String locale, G11nUserPreferences upsData)
	{
		String timezone = TimeZone.getDefault().getID();

		return format(templateString, locale, timezone, upsData);
	}

    public static String format(String templateString, String locale, String timezone, G11nUserPreferences upsData)
	{
		// Starting from the template means that any exception below returns the input untouched
		// rather than a partly built buffer.
		String result = templateString;
        try {
			StringBuffer sb = new StringBuffer();
			
			Matcher matcher = FORMAT_PATTERN.matcher(result);

			while(matcher.find()){
				String group;
				// Named groups are only supported from API 26
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					group = matcher.group("value");
				else
					group = matcher.group(2);

				String replacement;
				if (group != null) {
					Matcher contentMatcher;
					List<String> contents = new ArrayList<>();
					List<MatchResult> matchResults = new ArrayList<>();
					contentMatcher = FORMAT_CONTENT_PATTERN.matcher(group);
					while (contentMatcher.find()) {
						matchResults.add(contentMatcher.toMatchResult());
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							contents.add(contentMatcher.group("strValue") != null ? contentMatcher.group("strValue") : contentMatcher.group("numValue"));
						} else {
							contents.add(contentMatcher.group(3) != null ? contentMatcher.group(3) : contentMatcher.group(4));
						}
						
					}

					// The && order runs validation only when there are two to four values. For
					// "'x' 'y' junk", "junk" is left between matches and the tag stays as written.
					if (contents.size() >= 2 && contents.size() <= 4 && validateRegexResults(group, matchResults)) {
						replacement = FormatHelper.formatString(contents.get(0), contents.subList(1, contents.size()), getContext(locale, timezone, upsData));
					} else {
						replacement = matcher.group();
					}
				} else {
					replacement = matcher.group();
				}
				// appendReplacement reads '$' and '\' in the replacement as group references and
				// escapes, so the replacement is quoted to keep it literal.
				matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
				
			}
			// Copies the text after the last tag, or the whole template when no tag matched.
			matcher.appendTail(sb);
			result = sb.toString();

        } catch(Exception ex) {
        }

        return result;
	}

	// Checks that nothing but whitespace lies between and around the matched values
	private static Boolean validateRegexResults(final String content, final List<MatchResult> matchResults)
	{
		// Each gap is checked: the text before the first match, the text between consecutive
		// matches, and the text after the last. In " 'a' , 1" the gap "," is not blank, so the
		// result is false.
		boolean result = true;
		String error;
		for (int i = 0; i < matchResults.size(); i++) {
			MatchResult match = matchResults.get(i);
			
			if (i == 0) {
				error = content.substring(0, match.start());
			} else {
				error = content.substring(matchResults.get(i-1).end(), match.start());
			}
			
			if (i == matchResults.size() -1) {
				error += content.substring(matchResults.get(i).end());
			}
			
			if(!TextUtils.isEmpty(error.trim())) {
				result = false;
				break;
			}
		}
		return result;
	}

	private static HashMap<String, Object> getContext(final String locale, final String timezone, final G11nUserPreferences upsData)
	{
		HashMap<String, Object> context = new HashMap<>();
		
		if (locale != null && !locale.trim().isEmpty())
			context.put("language", locale);
		else
			context.put("language", Locale.getDefault().toLanguageTag());

		if (timezone != null && !timezone.trim().isEmpty())
			context.put("timeZone", timezone);
		else
			context.put("timeZone", TimeZone.getDefault().getID());

		// The context always holds a preferences object, even when the caller passed null.
		context.put("upsData", transformUserPreference(upsData));

		return context;
	}

	private static G11nUserPreferences transformUserPreference(final G11nUserPreferences upsData) 
	{
		// A null upsData yields empty strings for all four fields. The letters Y, D and A are then
		// lowered to the ones Java date patterns use for year, day of month and the AM/PM marker,
		// so "DD/MM/YYYY" becomes "dd/MM/yyyy" and "hh:mm A" becomes "hh:mm a".
		G11nUserPreferences transformedUPS = G11nUserPreferences.getUserPreferencesInstance()
				.setDateFormat(upsData != null ? upsData.getDateFormat() : "")
				.setTimeFormat(upsData != null ? upsData.getTimeFormat() : "")
				.setDecimalSeparator(upsData != null ? upsData.getDecimalSeparator() : "")
				.setThousandSeparator(upsData != null  ? upsData.getThousandSeparator() : "");

		String newDateFormat = transformedUPS.getDateFormat();
		if (newDateFormat != null)
		{
			newDateFormat = newDateFormat.replace('Y', 'y').replace('D', 'd');
			transformedUPS.setDateFormat(newDateFormat);
		}

		String newTimeFormat = transformedUPS.getTimeFormat();
		if (newTimeFormat != null)
		{
			newTimeFormat = newTimeFormat.replace('A', 'a');
			transformedUPS.setTimeFormat(newTimeFormat);
		}

		return transformedUPS;

	}
}
