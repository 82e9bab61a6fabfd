package com.ellelia.xtest.common.math;

import com.ellelia.xtest.common.text.UString;

/**
 * Long utility class.
 */
public final class ULong {
  private ULong() {
  }

  /**
   * Range of longs to be cached by get(long) method.
   */
  private static final long LONG_MIN = -1;
  /**
   * The cache spans -1..100 inclusive, which is 102 slots; the offset is l + 1.
   */
  private static final long LONG_MAX = 100;

  /* Cache of longs between LONG_MIN and LONG_MAX. */
  private static final Long[] LONGS = new Long[(int) (LONG_MAX - LONG_MIN) + 1];

  /**
   * Boxing operation for primitive types.<br/>
   * <br/> Caches long values between LONG_MIN and LONG_MAX.
   *
   * @param l a primitive long value.
   * @return An Long Object.
   */
  public static Long get(long l) {
    if (l >= LONG_MIN && l <= LONG_MAX) {
      // The range check above keeps this int cast in bounds.
      int offset = (int) (l - LONG_MIN);
      if (LONGS[offset] == null)
        LONGS[offset] = l;
      return LONGS[offset];
    }
    return l;
  }

  /**
   * Parses a long from a String.
   *
   * @param sValue String representation of the long to be parsed.
   * @return returned as long primitive. returns -1 if parsing fails.
   */
  public static long parseLong(String sValue) {
    // -1 is the fallback, so a parsed -1 and a failure look the same.
    return parseLong(sValue, -1);
  }

  /**
   * Parses a long from a String, uses default value if string is null, empty or parse fails.
   *
   * @param sValue       String representation of the long to be parsed.
   * @param defaultValue if string is null or invalid.
   * @return the parsed long or defaultValue.
   */
  public static long parseLong(String sValue, long defaultValue) {
    // Null or empty input returns the default silently; parse failures log a warning first.
    if (UString.isEmpty(sValue))
      return defaultValue;
    try {
      return Long.parseLong(sValue);
    } catch (Exception exc) {
      // Unable to parse long, return default value.
      Logger.getLogger().warn("Could not parse long value from: " + sValue);
    }
    return defaultValue;
  }
}
