package com.ellelia.xtest.common;

import com.ellelia.xtest.common.text.UString;

/**
 * Various short-hand constants.
 */
public interface IConstants
{
  int TEN = 10;
  int ONE_HUNDRED = 100;
  int ONE_THOUSAND = 1000;
  int TEN_THOUSAND = 10000;
  int ONE_HUNDRED_THOUSAND = 100000;
  int ONE_MILLION = 1000000;
  int TEN_MILLION = 10000000;
  int ONE_HUNDRED_MILLION = 100000000;

  int BYTE_MAX_UNSIGNED_VALUE = 255;
  int SHORT_MAX_UNSIGNED_VALUE = 65535;
  /**
   * This needs a long because the value exceeds Integer.MAX_VALUE.
   */
  long INT_MAX_UNSIGNED_VALUE = 4294967295L;

  /**
   * The NUL character, code 0, not the digit '0'.
   */
  char CHAR_NUL = 0;
  char CHAR_AT = '@';
  char CHAR_BACKSLASH = '\\';
  char CHAR_COLON = ':';
  char CHAR_COMMA = ',';
  char CHAR_DASH = '-';
  char CHAR_DOLLAR = '$';
  char CHAR_DOT = '.';
  char CHAR_EQUALS = '=';
  char CHAR_LEFT_PARAN = '(';
  char CHAR_RIGHT_PARAN = ')';
  char CHAR_LEFT_BRACE = '{';
  char CHAR_RIGHT_BRACE = '}';
  char CHAR_QUOTE = '"';
  char CHAR_SEMICOLON = ';';
  char CHAR_UNDERSCORE = '_';
  char CHAR_SLASH = '/';
  char CHAR_SPACE = ' ';
  char CHAR_TAB = '\t';
  char CHAR_PIPE = '|';

  int MAX_PERCENT = 100;
  int MONTHS_IN_YEAR = 12;

  int MILLISECONDS_IN_CENTISECOND = ONE_THOUSAND/ONE_HUNDRED;
  int MILLISECONDS_IN_DECASECOND = ONE_THOUSAND/10;
  int MILLISECONDS_IN_SECOND = ONE_THOUSAND;
  int SECONDS_IN_MINUTE = 60;
  int MINUTES_IN_HOUR = 60;
  int HOURS_IN_DAY = 24;
  int MILLISECONDS_IN_MINUTE = SECONDS_IN_MINUTE*MILLISECONDS_IN_SECOND;
  int MILLISECONDS_IN_HOUR = MINUTES_IN_HOUR*MILLISECONDS_IN_MINUTE;
  /**
   * 86,400,000, which still fits in an int.
   */
  int MILLISECONDS_IN_DAY = HOURS_IN_DAY*MILLISECONDS_IN_HOUR;
  int NANOSECONDS_IN_MILLISECOND = ONE_THOUSAND*ONE_THOUSAND;

  /**
   * 1024.0, kept as a double so byte counts divide without integer truncation.
   */
  double BYTES_IN_KILOBYTE = 2.0*512.0;
  double BYTES_IN_MEGABYTE = BYTES_IN_KILOBYTE*BYTES_IN_KILOBYTE;

  String EMPTY_STRING = ""; //$NON-NLS-1$
  /**
   * Zero-length arrays have no elements to change, so one shared instance can serve every caller.
   */
  int[] EMPTY_INT_ARRAY = new int[0];
  byte[] EMPTY_BYTE_ARRAY = new byte[0];
  Object[] EMPTY_ARRAY = new Object[0];
  /** @deprecated Use {@link UString#NO_LINES} instead. */
  @Deprecated
  String[] EMPTY_STRING_ARRAY = UString.NO_LINES;

  /**
   * Quantity that is the base of the increment used when making a hash code
   * for an object. This should be a prime number.
   */
  int HASH_NUM = 31;

  /**
   * Constant integer representing that an invalid index was used.
   */
  int INVALID_STRING_INDEX = -1;
}
