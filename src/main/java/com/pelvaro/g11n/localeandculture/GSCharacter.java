package com.pelvaro.g11n.localeandculture;

/**
 * The class responsible for character identification.
 * <p>
 * Provides APIs for identifying Latin, Cyrillic characters and Danish characters.
 * And provides an API for verifying if a character is an ASCII character.
 */
public class GSCharacter {

  /**
   * Verifies if the passed character is an ASCII character
   * @param character
   *                  The character to be checked.
   * @return True if the passed character is an ASCII character.
   */
  public static boolean isASCIICharacter(char character) {
    // char is unsigned, so no lower bound is needed; 0x7F itself counts as ASCII.
    return (character <= 0x007F);
  }

  /**
   * Verifies if the passed character is a Latin character or not.
   * @param ch The character to be checked.
   * @return True if the passed character is Latin character.
   */
  public static boolean isLatinCharacter(char ch){
    // The first range starts at 0, so every ASCII character, including digits, punctuation and
    // controls, counts as Latin. The whole halfwidth and fullwidth block is accepted. A char is
    // one UTF-16 unit, so surrogate halves never match.
    return (ch <= 0x02FF) // Basic Latin - Spacing Modifier Letters
            || (ch >= 0x1D00 && ch <= 0x1D7F)  // Phonetic Extensions
            || (ch >= 0x1D80 && ch <= 0x1DBF)  // Phonetic Extensions Supplement
            || (ch >= 0x1E00 && ch <= 0x1EFF)  // Latin Extended Additional
            || (ch >= 0x2070 && ch <= 0x209f)  // Superscripts and Subscripts
            || (ch >= 0x2100 && ch <= 0x214F)  // Letterlike Symbols
            || (ch >= 0x2150 && ch <= 0x218F)  // Number Forms
            || (ch >= 0x2C60 && ch <= 0x2C7F)  // Latin Extended-C
            || (ch >= 0xA720 && ch <= 0xA7FF)  // Latin Extended-D
            || (ch >= 0xAB30 && ch <= 0xAB6F)  // Latin Extended-E
            || (ch >= 0xFB00 && ch <= 0xFB4F)  // Alphabetic Presentation Forms
            || (ch >= 0xFF00 && ch <= 0xFFEF); // Halfwidth and Fullwidth forms

  }

  /**
   * Verifies if the passed character is a Cyrillic character or not.
   * @param ch The character to be checked.
   * @return True if the passed character is Cyrillic character.
   */
  public static boolean isCyrillicCharacter(char ch) {
    // The ranges are not in ascending order, but each is tested on its own, so the order does not
    // change the result.
    return (ch >= 0x0400 && ch <= 0x04FF) // Cyrillic
            || (ch >= 0x0500 && ch <= 0x052F) // Cyrillic Supplement
            || (ch >= 0x2DE0 && ch <= 0x2DFF) // Cyrillic Extended-A
            || (ch >= 0xA640 && ch <= 0xA69F) // Cyrillic Extended-B
            || (ch >= 0x1C80 && ch <= 0x1C8F) // Cyrillic Extended-C
            || (ch >= '\uFE2E' && ch <= '\uFE2F') // Combining Cyrillic titlo halves
            || ch == '\u1D2B' // Cyrillic Letter Small Capital El
            || ch == '\u1D78'; // Modifier Letter Cyrillic En
  }

  /**
   * Verifies if the passed character is an Alphabetical character in Danish
   * @param ch
   *          The character to be checked.
   * @return True if the passed character is an Alphabetical character in Danish.
   */
  public static boolean isDanishCharacter(char ch) {
    // Only ASCII letters and the six listed letters return true; digits and other accented letters
    // such as é return false.
    return (ch <= 'z' && ch >= 'a') || (ch <= 'Z' && ch >= 'A') // Simple Latin
            || ch == '\u00c6' // Ae
            || ch == '\u00c5' // Å
            || ch == '\u00d8' // Ø
            || ch == '\u00e6' // ae
            || ch == '\u00e5' // å
            || ch == '\u00f8';// ø
  }
 }
