package com.ellelia.xtest.common.math;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Narrowing conversions that log and return 0 instead of wrapping silently, plus pass-through
 * wrappers over commons-lang NumberUtils.
 */
public final class NumberUtil
{
  /**
   * Converts long to int or logs error if not succeeded.
   * @param lValue Long value to truncate.
   * @return Truncated value or 0 if failed to truncate.
   */
  public static int trunc( long lValue )
  {
    // An out-of-range value returns 0, which callers cannot tell apart from a real 0. Example:
    // 3000000000L logs and returns 0 rather than wrapping to -1294967296.
    if( lValue < Integer.MIN_VALUE || lValue > Integer.MAX_VALUE  ) {
      Logger.getLogger().errorTrace( "Long value: " + lValue + " out of integer bounds." );
      return 0;
    }
    return (int)lValue;
  }

  /**
   * Converts float to int or logs error if not succeeded.
   * @param fValue Float value to truncate.
   * @return Truncated value or 0 if failed to truncate.
   */
  public static int trunc( float fValue )
  {
    // NaN fails both comparisons, so it reaches the cast, which yields 0. Fractions truncate
    // toward zero: 2.9f gives 2 and -2.9f gives -2.
    if( fValue < Integer.MIN_VALUE || fValue > Integer.MAX_VALUE  ) {
      Logger.getLogger().errorTrace( "Float value: " + fValue + " out of integer bounds." );
      return 0;
    }
    return (int)fValue;
  }

  /**
   * Converts double to int or logs error if not succeeded.
   * @param dValue Double value to truncate.
   * @return Truncated value or 0 if failed to truncate.
   */
  public static int trunc( double dValue )
  {
    // Same rules as the float version. Example: 1e10 is rejected, and -7.8 gives -7.
    if( dValue < Integer.MIN_VALUE || dValue > Integer.MAX_VALUE  ) {
      Logger.getLogger().errorTrace( "Double value: " + dValue + " out of integer bounds." );
      return 0;
    }
    return (int)dValue;
  }

  /**
   * Converts double to long or logs error if not succeeded.
   * @param dValue Double value to truncate.
   * @return Truncated value or 0 if failed to truncate.
   */
  public static long truncToLong( double dValue )
  {
    // NaN reaches the cast and yields 0. Fractions truncate toward zero.
    if( dValue < Long.MIN_VALUE || dValue > Long.MAX_VALUE  ) {
      Logger.getLogger().errorTrace( "Double value: " + dValue + " out of long bounds." );
      return 0;
    }
    return (long)dValue;
  }

  /**
   * Converts int to char or logs error if not succeeded.
   * @param nValue Int value to truncate.
   * @return Truncated value or 0 if failed to truncate.
   */
  public static char trunc( int nValue )
  {
    // Character.MIN_VALUE is 0, so every negative int is rejected; the accepted range is 0..65535.
    if( nValue < Character.MIN_VALUE || nValue > Character.MAX_VALUE ) {
      Logger.getLogger().errorTrace( "Integer value: " + nValue + " out of character bounds." );
      return 0;
    }
    return (char)nValue;
  }

  /**
   * Converts int to byte or logs error if not succeeded.
   * @param nValue Int value to truncate.
   * @return Truncated value or 0 if failed to truncate.
   */
  public static byte truncToByte( int nValue )
  {
    // The accepted range is -128..127. Example: 200 logs and returns 0 rather than becoming -56.
    if( nValue < Byte.MIN_VALUE || nValue > Byte.MAX_VALUE ) {
      Logger.getLogger().errorTrace( "Integer value: " + nValue + " out of byte bounds." );
      return 0;
    }
    return (byte)nValue;
  }

  /**
   * Converts int to short or logs error if not succeeded.
   * @param nValue Int value to truncate.
   * @return Truncated value or 0 if failed to truncate.
   */
  public static short truncToShort( int nValue )
  {
    // The accepted range is -32768..32767; anything else logs and returns 0.
    if( nValue < Short.MIN_VALUE || nValue > Short.MAX_VALUE ) {
      Logger.getLogger().errorTrace( "Integer value: " + nValue + " out of short bounds." );
      return 0;
    }
    return (short)nValue;
  }

  /**
   * Checks if the specified string is a valid number.<br>
   * An <i>unsigned number</i> can be any of the following:
   * <ul>
   * <li>
   *   "<code>0</code><var>x</var>" or "<code>0</code><var>X</var>"
   *   { <var>HexDigit</var> }
   * </li>
   * <li>
   *   "<code>#</code>" { <var>HexDigit</var> }
   * </li>
   * <li>
   *   { <var>Digit</var> } "<code>.</code>" { <var>Digit</var> } [ <var>Exponent</var> ] <var>FloadTypeSuffix</var>
   * </li>
   * <li>
   *   { <var>Digit</var> } <var>Exponent</var> <var>FloadTypeSuffix</var>
   * </li>
   * <li>
   *   [ "<code>-</code>" ] { <var>Digit</var> }
   * </li></ul>
   *
   * A <i>signed number</i> can be any of the above but prefixed
   * with an optional <var>Sign</var> ("<code>-</code>" or "<code>+</code>").
   *
   * @param sValue String to check.
   * @return <code>true</code> if string is a number (can be parsed using {@link #createNumber(String)})
   * <code>false</code> otherwise.
   */
  public static boolean isNumber( String sValue )
  {
    // Delegates unchanged; that library returns false for null or empty input.
    return NumberUtils.isNumber(sValue);
  }

  /**
   * Converts a <code>String</code> to a <code>Number</code>, where the <code>Number</code> is
   * one of the following objects:
   *
   * <ul>
   * <li> <code>Float</code> </li>
   * <li> <code>Double</code> </li>
   * <li> <code>BigInteger</code> </li>
   * <li> <code>Long</code> </li>
   * <li> <code>Integer</code> </li>
   * </ul>
   *
   * The use cases for this method are as follows:
   *
   * <ul>
   * <li>
   * Hard coded literal - they were typed in the source,
   * so they <em>should</em> be valid "numbers".
   * </li>
   * <li>
   * User Input, eg, from a GUI - they should be inspected with
   * {@link #isNumber(String)}.
   * </li>
   * <li>
   * A config file or XML file - manually typed, so they
   * should be inspected with {@link #isNumber(String)}.
   * </li>
   * <li>
   * Properties passed to an application by using the command line.
   * Inspect with {@link #isNumber(String)} only if necessary.
   * </li>
   * </ul>
   *
   * <p>As a result, the only time we should call this method directly with a
   * <var>String</var> from an untrusted source is when a method signature
   * requires a <code>String</code>, such as <code>Properties.put(Object, Object)</code>.
   * </p>
   *
   * Processing rules.  Applied in order, process stops at first match.
   * <ol>
   * <li>
   * If it starts with <code>0x</code> or <code>-0x</code>
   * or <code>0X</code> or <code>-0X</code> or <code>#</code>,
   * it will be interpreted as a hexadecimal Integer
   * - leading <code>0x</code> instead of <code>#</code>.  Hex
   * digits are <code>0123456789abcdef</code>.  Upper case is fine.
   * </li>
   * <li>
   * Number that starts with <code>0</code> and contains <code>8</code> or <code>9</code>
   * - interpreted as a Double.  If a number starts with <code>0</code>, it should be
   * interpreted as Octal, but octal can't contain <code>8</code> or <code>9</code>
   * since they are not part of the octal radix.
   * </li>
   * <li>
   * Character starts with <code>0</code> or <code>-0</code> - Octal.
   * </li>
   * <li>
   * Other characters or none - at this point, we have either:
   * <ul>
   * <li>Hex starting with <code>0x</code> or <code>-0x</code>
   * - contains only hex digits or other garbage
   * </li>
   * <li> Double or Float - may contain <code>e</code> or <code>,</code></li>
   * <li> Unmarked Integer, Long or BigInteger -
   * probably only decimal digits, although it may contain some other
   * stuff that we validate against. </li>
   * </ul>
   *
   * Checking the string with all of the details of
   * Scientific Notation is too hard, so we guess it's OK,
   * and if Java doesn't like it, later on we'll fall back to Double,
   * to force Scientific Notation.
   *
   * BigInteger is never used by default: perhaps it should be
   * used when the Integer value  goes out of range?
   * </li>
   * </ol>
   *
   * @param sNumber String to be converted to a <code>Number</code>.
   * @return Converted <code>Number</code>.
   * @throws NumberFormatException
   * 		   If the value cannot be converted.
   */
  public static Number createNumber( String sNumber )
  {
    // Delegates unchanged; that library returns null for a null argument and throws
    // NumberFormatException for blank input.
    return NumberUtils.createNumber(sNumber);
  }

  private NumberUtil()
  {}
}
