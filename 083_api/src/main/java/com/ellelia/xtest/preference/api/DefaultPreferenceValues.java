/*
 * Fallback values for each preference type, plus the literal strings that represent boolean
 * values.
 */
package com.ellelia.xtest.preference.api;

public final class DefaultPreferenceValues
{
  private DefaultPreferenceValues() {}

  public static final boolean BOOLEAN_DEFAULT = false;
  public static final float   FLOAT_DEFAULT = 0.0f;
  public static final int     INT_DEFAULT = 0;
  public static final long    LONG_DEFAULT = 0L;
  public static final String  STRING_DEFAULT = "";
  public static final double  DOUBLE_DEFAULT = 0.0;
  /**
   * ParasoftProperty interns any value equal to one of these two strings.
   */
  public static final String  TRUE = "true";
  public static final String  FALSE = "false";
}
