/*
 * Shortens a number into a compact, localized form such as "1.2M" or a figure with a "万" suffix.
 * shortFormat resolves the language to one that has a suffix table. It calls compute to scale the
 * value and record the unit and suffix key in the fields unit and abbr. It then rounds, scales
 * back, and calls compute again on the rounded value before formatting and appending abbr. Chinese
 * and Japanese step by ten thousand; other languages step by a thousand.
 */
package com.pelvaro.g11n.mustache;

import com.pelvaro.g11n.common.G11nUserPreferences;
import com.pelvaro.g11n.localeandculture.GSNumberFormat;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class ShortFormat {
	private static final String DEFAULT_LANGUAGE = "en";
	/**
	 * Maps each supported language tag to its suffix table; getSupportedLanguage and compute use
	 * key membership here to choose the scale.
	 */
	private static final Map<String, Map<String, String>> OTHER_UNIT = new ConcurrentHashMap<>();
	/**
	 * Tags listed here get the ten-thousand-based scale (10^4, 10^8, 10^12) under the keys m, b
	 * and t.
	 */
	private static final Map<String, Map<String, String>> ZH_JA_UNIT = new ConcurrentHashMap<>();
	private static final Map<String,String> EN = new ConcurrentHashMap<>();
	private static final Map<String,String> DE = new ConcurrentHashMap<>();
	private static final Map<String,String> FR = new ConcurrentHashMap<>();
	private static final Map<String,String> ES = new ConcurrentHashMap<>();
	private static final Map<String,String> NL = new ConcurrentHashMap<>();
	private static final Map<String,String> PT_BR = new ConcurrentHashMap<>();
	private static final Map<String,String> IT = new ConcurrentHashMap<>();
	private static final Map<String,String> JA = new ConcurrentHashMap<>();
	private static final Map<String,String> ZH_CN = new ConcurrentHashMap<>();
	private static final Map<String,String> ZH_TW = new ConcurrentHashMap<>();
	/**
	 * Each compute call writes these: the power of ten the value was divided by, and then the
	 * localized suffix. shortFormat reads them right after, so they describe only the latest call.
	 */
	private double unit = 1d;
	private String abbr = "";

	/**
	 * Each table maps the keys k, m, b and t to the text appended after the number, including any
	 * leading space.
	 */
	private static void addValueToUnitMap(Map<String,String> map, String k, String m, String b, String t) {
		map.put("k", k);
		map.put("m", m);
		map.put("b", b);
		map.put("t", t);
	}

	static {
		addValueToUnitMap(EN, "K", "M", "B", "T");
		addValueToUnitMap(DE, " Tsd.", " Mio.", " Mrd.", " Bio.");
		addValueToUnitMap(FR, " k", " M", " Md", " Bn");
		addValueToUnitMap(ES, " mil", " M", " mil M", " B");
		addValueToUnitMap(NL, "K", " mln.", " mld.", " bln.");
		addValueToUnitMap(PT_BR, " mil", " mi", " bi", " tri");
		addValueToUnitMap(IT, "", " Mio", " Mrd", " Bln");
		addValueToUnitMap(JA, "", "万", "億", "兆");
		addValueToUnitMap(ZH_CN, "", "万", "亿", "万亿");

		OTHER_UNIT.put("en", EN);
		OTHER_UNIT.put("de", DE);
		OTHER_UNIT.put("fr", FR);
		OTHER_UNIT.put("es", ES);
		OTHER_UNIT.put("nl", NL);
		OTHER_UNIT.put("pt-BR", PT_BR);
		OTHER_UNIT.put("it", IT);

		ZH_JA_UNIT.put("ja", JA);
		ZH_JA_UNIT.put("zh-CN", ZH_CN);
		ZH_JA_UNIT.put("zh-Hans", ZH_CN);
		ZH_JA_UNIT.put("zh-Hans-CN", ZH_CN);
	}

	String shortFormat(Number value, int fractionDigits, String language, G11nUserPreferences ups) {
		if (value == null) {
			return null;
		}

		// The number is formatted with the requested tag, but the suffix comes from the resolved
		// language, so "de-AT" formats as "de-AT" and takes the "de" suffixes.
		Locale locale = Locale.forLanguageTag(language);
		String language2 = getSupportedLanguage(language);
		// Rounding is done in scaled units, then the value is scaled back and recomputed so that a
		// carry moves into the next unit. For "en" with one fraction digit, 999,960 is 999.96 K.
		// If that rounds to 1000.0, it becomes 1,000,000 and shows as 1M, not 1000K.
		double value2 = compute(value.doubleValue(), language2);
		double value3 = getRoundValue(value2, fractionDigits);
		double value4 = value3 * unit;
		String formatValue = GSNumberFormat.numberWithDecimalStyle(
                compute(value4, language2), fractionDigits, locale, ups);
		if (formatValue!=null) {
			return formatValue + abbr;
		}

		return null;
	}

	// Scales the value down to its unit and sets unit and abbr for the language
	private double compute(double value, String language) {
		// The thresholds test the absolute value so negatives get the same unit, and the division
		// keeps the sign. Values below the lowest threshold keep unit 1 and an empty abbr, so they
		// get no suffix.
		double valueAbs = Math.abs(value);
		this.abbr = "";
		this.unit = 1d;

		if (ZH_JA_UNIT.containsKey(language)) {
			if (valueAbs >= Math.pow(10, 12)) {
				this.abbr = "t";
				value = value / Math.pow(10, 12);
				this.unit = Math.pow(10, 12);
			} else if (valueAbs < Math.pow(10, 12) && valueAbs >= Math.pow(10, 8)) {
				this.abbr = "b";
				value = value / Math.pow(10, 8);
				this.unit = Math.pow(10, 8);
			} else if (valueAbs < Math.pow(10, 8) && valueAbs >= Math.pow(10, 4)) {
				this.abbr = "m";
				value = value / Math.pow(10, 4);
				this.unit = Math.pow(10, 4);
			}

			// Here abbr still holds the key t, b or m, and it is swapped for the table's suffix.
			// For "ja", 3×10^8 becomes 3 with "億".
			if (ZH_JA_UNIT.containsKey(language) && !abbr.equals("")) {
				Map<String, String> map = ZH_JA_UNIT.get(language);
				if (map != null) {
					this.abbr = map.get(this.abbr);
				}
			}
		} else {
			// Spanish switches to the b step only from 10^10, so values from 10^9 up to 10^10 stay
			// in millions: 5,000,000,000 becomes 5000 with " M".
			if (language.equals("es")) {
				if (valueAbs >= Math.pow(10, 12)) {
					this.abbr = "t";
					value = value / Math.pow(10, 12);
					this.unit = Math.pow(10, 12);
				} else if (valueAbs < Math.pow(10, 12) && valueAbs >= Math.pow(10, 10)) {
					this.abbr = "b";
					value = value / Math.pow(10, 9);
					this.unit = Math.pow(10, 9);
				} else if (valueAbs < Math.pow(10, 10) && valueAbs >= Math.pow(10, 6)) {
					this.abbr = "m";
					value = value / Math.pow(10, 6);
					this.unit = Math.pow(10, 6);
				} else if (valueAbs < Math.pow(10, 6) && valueAbs >= Math.pow(10, 3)) {
					this.abbr = "k";
					value = value / Math.pow(10, 3);
					this.unit = Math.pow(10, 3);
				}
			} else if (language.equals("it")) {
				if (valueAbs >= Math.pow(10, 12)) {
					this.abbr = "t";
					value = value / Math.pow(10, 12);
					this.unit = Math.pow(10, 12);
				} else if (valueAbs < Math.pow(10, 12) && valueAbs >= Math.pow(10, 9)) {
					this.abbr = "b";
					value = value / Math.pow(10, 9);
					this.unit = Math.pow(10, 9);
				} else if (valueAbs < Math.pow(10, 9) && valueAbs >= Math.pow(10, 6)) {
					this.abbr = "m";
					value = value / Math.pow(10, 6);
					this.unit = Math.pow(10, 6);
				}
			} else {
				if (valueAbs >= Math.pow(10, 12)) {
					this.abbr = "t";
					value = value / Math.pow(10, 12);
					this.unit = Math.pow(10, 12);
				} else if (valueAbs < Math.pow(10, 12) && valueAbs >= Math.pow(10, 9)) {
					this.abbr = "b";
					value = value / Math.pow(10, 9);
					this.unit = Math.pow(10, 9);
				} else if (valueAbs < Math.pow(10, 9) && valueAbs >= Math.pow(10, 6)) {
					this.abbr = "m";
					value = value / Math.pow(10, 6);
					this.unit = Math.pow(10, 6);
				} else if (valueAbs < Math.pow(10, 6) && valueAbs >= Math.pow(10, 3)) {
					this.abbr = "k";
					value = value / Math.pow(10, 3);
					this.unit = Math.pow(10, 3);
				}
			}

			if (OTHER_UNIT.containsKey(language) && !abbr.equals("")) {
				Map<String, String> map = OTHER_UNIT.get(language);
				if (map != null) {
					this.abbr = map.get(this.abbr);
				}
			}
		}
		return value;
	}

	private double getRoundValue(double v, int n) {
		// Locale.ENGLISH is passed so the rounded text uses a dot, the decimal separator
		// Double.parseDouble reads.
		return Double.parseDouble(GSNumberFormat.getRoundValue(v, n, Locale.ENGLISH));
	}

	/**
	 * Tries the exact tag first, then its language subtag, and otherwise falls back to "en". So
	 * "zh-Hans-CN" stays as is, "de-CH" gives "de", and "zh-TW" gives "en" because neither "zh-TW"
	 * nor "zh" is a key.
	 */
	private String getSupportedLanguage(String language) {
		if (language == null) {
			return DEFAULT_LANGUAGE;
		}

		if (ZH_JA_UNIT.containsKey(language) || OTHER_UNIT.containsKey(language)) {
			return language;
		}

		Locale locale = Locale.forLanguageTag(language);
		String languageSimple = locale.getLanguage();

		if (ZH_JA_UNIT.containsKey(languageSimple) || OTHER_UNIT.containsKey(languageSimple)) {
			return languageSimple;
		} else {
			return DEFAULT_LANGUAGE;
		}
	}
}
