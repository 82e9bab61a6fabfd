package com.ellelia.xtest.common.math;

import com.ellelia.xtest.common.text.UString;

/**
 *Utilities for manipulating boolean buisiness logic.
 */
public final class UBoolean {
  private UBoolean() {
  }

  /**
   * For auto boxing work to more than just literals.
   *
   * @param b: Boolean literal.
   * @return boxed boolean.
   */
  public static Boolean get(boolean b) {
    // Returns the shared constants, so a new Boolean is never allocated.
    return b ? Boolean.TRUE : Boolean.FALSE;
  }

  /**
   * Parses boolean value from string.
   *
   * @param str: String to get boolean from case insensitive true or false or null.
   * @return boolean.
   */
  public static Boolean get(String str) {
    // Three-way result: null for null input or any other text, including padded text such as "
    // true".
    if ("false".equalsIgnoreCase(str))
      return Boolean.FALSE;
    else if ("true".equalsIgnoreCase(str))
      return Boolean.TRUE;
    //implicitly else null
    return null;
  }

  /**
   * Implies truth table for boolean arguments.<br/>
   * -Where T = True and F=False - T-T = T - T-F = F - F-T = T - F-F = T
   *
   * @param b1: booleanArgument b2: boolean argument
   * @return Boolean that represents the Implies truth table for the two arguments.
   */
  public static boolean isImplies(boolean b1, boolean b2) {
    // False only when b1 is true and b2 is false.
    return b1 && !b2 ? false : true;
  }

  /**
   * Bi-Implies truth table for boolean arguments.For the following table, * T =True, F = False
   * <ul>
   *  <li>T-T = True</li>
   *  <li>T-F = False</li>
   *  <li>F-T = False </li>
   *  <li>F-F = True </li>
   * </ul>
   *
   * @param b1: boolean argument b2: boolean argument
   * @return boolean that represents the Bi-Implies truth table for the two arguments.
   */
  public static boolean isBiImplies(boolean b1, boolean b2) {
    return b1 == b2;
  }

  /**
   * Tests if all of the booleans are false.
   *
   * @param booleans an array with booleans
   * @return true if all of the boolean arguments are false otherwise false.
   */

  public static boolean areAllFalse(boolean... booleans) {
    // An empty array yields true.
    for (boolean b : booleans) {
      if (b) {
        return false;
      }
    }
    return true;
  }

  /**
   * Parses the string argument as a boolean.  The {@code boolean} returned represents the value
   * true if the trimmed string argument is equal to the string {@code "true"}, ignoring case.
   *
   * @param sValue       a {@code String} containing the {@code boolean} representation to be
   *                     parsed
   * @param defaultValue default value to return if sValue is empty trimmed
   * @return the boolean represented by the string argument
   * @see java.lang.Boolean#parseBoolean(String)
   */
  public static boolean parseBoolean(String sValue, boolean defaultValue) {
    // Null, empty or blank input gives defaultValue. Any other text not equal to "true" after
    // trimming gives false, not the default.
    if (UString.isEmptyTrimmed(sValue)) {
      return defaultValue;
    }
    return Boolean.parseBoolean(sValue.trim());
  }
}
