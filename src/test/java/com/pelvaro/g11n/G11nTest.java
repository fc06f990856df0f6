/*
 * Robolectric tests of the globalization helpers. They cover the Mustache format tag rendered for
 * US English and German in UTC, its fallbacks on bad arguments, and locale-aware sorting under a
 * German default locale. The default locale captured when the test instance is built is restored
 * after each test, because the sorting test changes it.
 */
package com.pelvaro.g11n;

import static org.junit.Assert.assertEquals;

import com.pelvaro.g11n.localeandculture.GSSortAndGroup;
import com.pelvaro.g11n.mustache.GSMustacheService;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class G11nTest {
    private final Locale saved = Locale.getDefault();

    @After
    public void restore() {
        Locale.setDefault(saved);
    }

    @Test
    public void rendersNumbersAndDatesForTwoLocales() {
        String template = "{{format '1234.5' 'decimal'}} on {{format '2024-03-09' 'date'}}";
        // The decimal format gives two fraction digits with locale grouping, and the date comes
        // out in short style. So the two locales differ only in separators and in the order of the
        // date fields.
        assertEquals("1,234.50 on 3/9/24", GSMustacheService.format(template, "en-US", "UTC", null));
        assertEquals("1.234,50 on 09.03.24", GSMustacheService.format(template, "de-DE", "UTC", null));
    }

    @Test
    public void badFormatArgumentFallsBack() {
        // an unparseable value takes the default option, an unknown format keeps the value,
        // and a tag without arguments is left as written
        assertEquals("n/a|a|{{format}}", GSMustacheService.format(
                "{{format 'x' 'integer' 'default: n/a'}}|{{format 'a' 'nosuch'}}|{{format}}", "en-US", "UTC", null));
    }

    @Test
    public void sortsNamesForTheLocale() {
        Locale.setDefault(Locale.GERMANY);
        // Plain String order would give Bob, Zoe, apple, Ärger. The German collation compares
        // letters first and uses case only to break ties, so Ä sorts beside a.
        List<String> sorted = GSSortAndGroup.localizedSort(Arrays.asList("Zoe", "Ärger", "apple", "Bob"));
        assertEquals(Arrays.asList("apple", "Ärger", "Bob", "Zoe"), sorted);
    }
}
