/*
 * Turns text into a float, returning a default (-1 when none is given) rather than throwing, and
 * logs a warning for malformed text.
 */
package com.ellelia.xtest.common.math;

import com.ellelia.xtest.common.text.UString;

/**
 * Floating point utility class.
 */
public final class UFloat {
  private UFloat() {
  }

  public static float parseFloat(String sValue) {
    // With this overload, a parsed "-1" cannot be told apart from a failure.
    return parseFloat(sValue, -1);
  }

  public static float parseFloat(String sValue, float defaultValue) {
    if (UString.isEmpty(sValue))
      return defaultValue;
    try {
      return Float.parseFloat(sValue);
    } catch (Exception exc) {
      //Unable to parse float, return default value.
      Logger.getLogger().warn("Could not parse float value from: " + sValue);
    }
    return defaultValue;
  }
}
