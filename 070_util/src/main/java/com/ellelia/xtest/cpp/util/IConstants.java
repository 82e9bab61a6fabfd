/*
 * Shared numeric, character, time, memory and empty-value constants, plus marker strings and
 * option prefixes used in cpptestscan and cpptesttrace build info text.
 */
package com.ellelia.xtest.cpp.util;

/**
 * Suppresses warnings about string literals that are not marked for externalization.
 */
@SuppressWarnings("nls")
public interface IConstants {

  // number constants
  int TEN = 10;
  int ONE_HUNDRED = 100;
  int ONE_THOUSAND = 1000;
  int TEN_THOUSAND = 10 * 1000;
  int ONE_HUNDRED_THOUSAND = 100 * 1000;
  int ONE_MILLION = 1000 * 1000;
  int TEN_MILLION = 10 * 1000 * 1000;
  int ONE_HUNDRED_MILLION = 100 * 1000 * 1000;
  /**
   * These are unsigned maxima: 255, 65535 and 4294967295. The last uses the long literal 256L so
   * that the product does not overflow int.
   */
  int BYTE_MAX_UNSIGNED_VALUE = 256 - 1;
  int SHORT_MAX_UNSIGNED_VALUE = 256 * 256 - 1;
  long INT_MAX_UNSIGNED_VALUE = 256L * 256 * 256 * 256 - 1;

  // character constants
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

  // time constants
  int MAX_PERCENT = 100;
  int MONTHS_IN_YEAR = 12;
  int MILLISECONDS_IN_CENTISECOND = 10;
  int MILLISECONDS_IN_DECASECOND = 100;
  int MILLISECONDS_IN_SECOND = 1000;
  int SECONDS_IN_MINUTE = 60;
  int MINUTES_IN_HOUR = 60;
  int HOURS_IN_DAY = 24;
  /**
   * Derived values: 60000 ms per minute, 3600000 per hour and 86400000 per day, all within int
   * range.
   */
  int MILLISECONDS_IN_MINUTE = MILLISECONDS_IN_SECOND * SECONDS_IN_MINUTE;
  int MILLISECONDS_IN_HOUR = MILLISECONDS_IN_MINUTE * MINUTES_IN_HOUR;
  int MILLISECONDS_IN_DAY = MILLISECONDS_IN_HOUR * HOURS_IN_DAY;
  /**
   * Evaluates to 1000000 (1000 × 1000).
   */
  int NANOSECONDS_IN_MILLISECOND = ONE_THOUSAND * ONE_THOUSAND;

  // memory constants
  double BYTES_IN_KILOBYTE = 1024.0;
  /**
   * Evaluates to 1048576.0. Both are doubles, so dividing a byte count by them gives fractional
   * sizes.
   */
  double BYTES_IN_MEGABYTE = BYTES_IN_KILOBYTE * BYTES_IN_KILOBYTE;

  String EMPTY_STRING = "";
  int[] EMPTY_INT_ARRAY = new int[] {};
  byte[] EMPTY_BYTE_ARRAY = new byte[] {};
  Object[] EMPTY_ARRAY = new Object[] {};
  int HASH_NUM = 31;
  /**
   * Matches the -1 that String.indexOf returns when nothing is found.
   */
  int INVALID_STRING_INDEX = -1;

  /**
   * Build info text separates its sections with this line, and the lines that follow carry the
   * key= prefixes below.
   */
  String CPPTEST_SCAN_BUILD_INFO_SEP = "---------------- build info ----------------";
  String CPPTEST_SCAN_WORKING_DIR_OPT = "working_dir=";
  String CPPTEST_SCAN_PROJECT_NAME_OPT = "project_name=";
  String CPPTEST_SCAN_ARG_OPT = "arg=";
  String CPPTEST_SCAN_ENV_VAR_OPT = "env=";
  String CPPTEST_SCAN_ENV_FILE_OPT = "envFile=";
  String CPPTEST_SCAN_ENV_VAR_MINUS_OPT = "env-=";
  String CPPTEST_SCAN_ENV_VAR_PLUS_OPT = "env+=";

  String CPPTEST_SCAN_BUILD_INFO_SEP_PREFIX = "------- cpptestscan v.";
  String CPPTEST_TRACE_BUILD_INFO_SEP_PREFIX = "------- cpptesttrace v.";

}
