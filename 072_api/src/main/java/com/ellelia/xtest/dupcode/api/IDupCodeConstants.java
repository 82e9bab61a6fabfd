/*
 * String identifiers for the duplicate-code detector and parser, the analyzer version, and the
 * names of three sorting modes.
 */
package com.ellelia.xtest.dupcode.api;

public interface IDupCodeConstants {
  public static String ANALYZER_ID = "com.ellelia.xtest.dupcode.detector";
  public static String PRE_ANALYZER_ID = "com.ellelia.xtest.dupcode.parser";
  public static String ANALYZER_VERSION = "0.1";
  public static String OLDEST_SORTING_MODE = "oldest";
  public static String NEWEST_SORTING_MODE = "newest";
  public static String PATHS_SORTING_MODE = "paths";
}
