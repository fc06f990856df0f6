package com.pelvaro.g11n.localeandculture;

import java.text.Collator;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * GSSortAndGroup includes string sorting & section grouping related class methods.
 *
 */
public class GSSortAndGroup {

  /**
   * Sort a string list with the collation of the default locale
   * @param list
   *          The string list to be sorted
   * @return The result sorted List.
   */
  public static List<String> localizedSort(List<String> list) {
    // Sorts in place and returns the same list, which must be mutable. Any null element returns it
    // unsorted.
    if (list == null) {
      return null;
    }

    // Check if every list objects are not null.
    for (String str : list) {
      if (str == null) {
        return list;
      }
    }

    Collator collator = Collator.getInstance();
    // PRIMARY ignores case and accents, so "a", "A" and "á" tie, and the stable sort keeps their
    // input order.
    collator.setStrength(Collator.PRIMARY);
    Collections.sort(list, collator);
    return list;
  }

  /**
   * Sort a string array with the collation of the default locale
   * @param array
   *          The string array to be sorted
   * @return The result sorted array.
   */
  public static String[] localizedSort(String[] array) {
    if (array == null) {
      return null;
    }

    // Check if every array objects are not null.
    for (String str : array) {
      // Any null element returns the array unsorted, as with the list overload.
      if (str == null) {
        return array;
      }
    }

    Collator collator = Collator.getInstance();
    collator.setStrength(Collator.PRIMARY);
    Arrays.sort(array, collator);
    return array;
  }
}
