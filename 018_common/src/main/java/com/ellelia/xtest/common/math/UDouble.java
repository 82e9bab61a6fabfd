/*
 * Turns text into a double, returning a default (-1 when none is given) instead of throwing, and
 * logs a warning for malformed text.
 */
package com.ellelia.xtest.common.math;

import com.ellelia.xtest.common.text.UString;

/**
 * Floating point utility class.
 */
public final class UDouble {
  private UDouble() {
  }

  public static double parseDouble(String sValue) {
    return parseDouble(sValue, -1);
  }

  public static double parseDouble(String sValue, double defaultValue) {
    // Empty text returns the default quietly, without a warning.
    if (UString.isEmpty(sValue))
      return defaultValue;
    try {
      return Double.parseDouble(sValue);
    } catch (Exception exc) {
      //Unable to parse double, return default value.
      Logger.getLogger().warn("Could not parse double value from: " + sValue);
    }
    return defaultValue;
  }
}
