/*
 * Tests whether a character sequence holds any non-whitespace character.
 */
package com.aliyun.rapt.commons.utils;

/**
 * String helpers.
 */
public class StringUtils {
  private StringUtils() {
  }

  public static boolean isNotBlank(CharSequence cs) {
    if (cs == null) {
      return false;
    }
    // Returns on the first non-whitespace character, so null, empty and all-whitespace input all
    // give false.
    for (int i = 0; i < cs.length(); i++) {
      if (!Character.isWhitespace(cs.charAt(i))) {
        return true;
      }
    }
    return false;
  }
}
